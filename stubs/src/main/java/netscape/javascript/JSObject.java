/*
 * Stand-in del JSObject del Java Plug-in (il browser non c'e'): solo i membri che l'applet chiama.
 * La finestra della pagina e' il contesto dell'applet, dato dallo stub della pagina.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

	public static JSObject getWindow(Applet applet) {
		return (JSObject) applet.getAppletContext();
	}

	public abstract Object eval(String script);

	public abstract Object getSlot(int index);

	public abstract Object call(String methodName, Object... args);
}
