// Stand-in for the engine's answer to a script call into Java: the answer becomes a script.
package eldetia.game.browser;

import org.json.JSONObject;

public class ExportJavaFunction {
    public static void CallBackToJS(Object target, String method, Object value) {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        ConchJNI.RunJS(String.format("window.onJavaCallback(%s, %s, %s);", JSONObject.quote(type.getName()),
                JSONObject.quote(method), JSONObject.quote(String.valueOf(value))));
    }
}
