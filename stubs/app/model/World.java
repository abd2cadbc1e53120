// Stand-in for the engine's world: the lights, queue, camera and default shader its objects read.
package app.model;

public class World {
    public static Thread renderThread;
    LightSet lights = new LightSet(8);
    RenderQueue renderQueue = new RenderQueue(Config.maxPolysVisible);
    Camera camera = new Camera();
    RenderTarget defaultRenderTarget;
}
