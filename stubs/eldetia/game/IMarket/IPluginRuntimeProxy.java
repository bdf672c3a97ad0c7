// Stand-in for the game engine's runtime-proxy type: what the engine asks of the host app.
package eldetia.game.IMarket;

public interface IPluginRuntimeProxy {
    Object laya_get_value(String key);
}
