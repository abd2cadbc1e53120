// Stand-in for the engine's material type: only named as a return type.
package app.model;

public class Material {
}
