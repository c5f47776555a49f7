/*
 * Stand-in della pagina web che ospita l'applet nel browser con il Java Plug-in: la finestra
 * JavaScript (getDocuments() da una lista data, ogni altra chiamata stampata con i suoi argomenti),
 * lo stub con i parametri dell'applet e il suo contesto.
 */
package stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import netscape.javascript.JSObject;

public class Page extends JSObject implements AppletStub, AppletContext {

	private final Object[] documents;
	private final Map<String, String> parameters;

	/**
	 * @param documents un array [nome, url, filetype, uploadUrl, numeroDefinitivo] per documento
	 * @param parameters i parametri dell'applet
	 */
	public Page(String[][] documents, Map<String, String> parameters) {
		this.documents = documents;
		this.parameters = parameters;
	}

	@Override
	public Object eval(String script) {
		if (script.equals("getDocuments()")) {
			return new JsArray(documents);
		}
		if (script.equals("getDocuments().length")) {
			return documents.length;
		}
		System.out.println("[pagina] eval: " + script);
		return null;
	}

	@Override
	public Object getSlot(int index) {
		throw new UnsupportedOperationException("La finestra non e' un array");
	}

	@Override
	public Object call(String methodName, Object... args) {
		System.out.println("[pagina] " + methodName + Arrays.toString(args));
		return null;
	}

	/** Un array JavaScript */
	static class JsArray extends JSObject {
		private final Object[] items;

		JsArray(Object[] items) {
			this.items = items;
		}

		@Override
		public Object getSlot(int index) {
			Object item = items[index];
			return item instanceof Object[] ? new JsArray((Object[]) item) : item;
		}

		@Override
		public Object eval(String script) {
			throw new UnsupportedOperationException(script);
		}

		@Override
		public Object call(String methodName, Object... args) {
			throw new UnsupportedOperationException(methodName);
		}
	}

	// AppletStub
	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return null;
	}

	public URL getCodeBase() {
		return null;
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	// AppletContext
	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.emptyEnumeration();
	}

	public void showDocument(URL url) {
	}

	public void showDocument(URL url, String target) {
	}

	public void showStatus(String status) {
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.emptyIterator();
	}
}
