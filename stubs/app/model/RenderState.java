// Stand-in for the engine's per-object render state: holds nothing of its own.
package app.model;

import java.io.Serializable;

public class RenderState implements Serializable {
}
