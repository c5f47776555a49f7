/*
 * Stand-in del browser con il Java Plug-in: mette il vero DSigApplet in una finestra, con la
 * pagina (Page) come stub e contesto, chiama init() e start(), poi legge da standard input le
 * chiamate che il JavaScript della pagina fa sui metodi pubblici dell'applet, una per riga:
 *   nomeMetodo arg1 arg2 ...
 * Un argomento lettore di smart card e' un indice nell'ultimo risultato di getCardReaders.
 * Uso: Launcher fileDocumenti [parametro=valore ...]
 * Il file dei documenti ha una riga per documento: nome;url;filetype;uploadUrl;numeroDefinitivo
 */
package stubs;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFrame;

public class Launcher {

	public static void main(String[] args) throws Exception {
		String[][] documents = Files.readAllLines(Paths.get(args[0])).stream()
				.filter(l -> !l.isBlank()).map(l -> l.split(";", -1)).toArray(String[][]::new);
		Map<String, String> parameters = new HashMap<>();
		for (String p : Arrays.copyOfRange(args, 1, args.length)) {
			parameters.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
		}
		Applet applet = (Applet) Class.forName("com.zenralia.security.dsig.DSigApplet").getDeclaredConstructor().newInstance();
		applet.setStub(new Page(documents, parameters));
		JFrame frame = new JFrame("Firma digitale");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(applet);
		applet.init();
		frame.setSize(820, 720);
		frame.setVisible(true);
		applet.start();

		Object[] readers = new Object[0];
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty()) {
				continue;
			}
			try {
				Method method = find(applet, words[0], words.length - 1);
				Object[] values = new Object[words.length - 1];
				for (int i = 0; i < values.length; i++) {
					Class<?> type = method.getParameterTypes()[i];
					String word = words[i + 1];
					values[i] = type == String.class ? word : type == int.class ? (Object) Integer.valueOf(word) : readers[Integer.parseInt(word)];
				}
				Object result = method.invoke(applet, values);
				if (words[0].equals("getCardReaders")) {
					readers = (Object[]) result;
				}
				System.out.println("-> " + describe(result));
			} catch (InvocationTargetException e) {
				System.out.println("!! " + e.getCause());
			} catch (Exception e) {
				System.out.println("!! " + e);
			}
		}
		System.exit(0);
	}

	private static Method find(Applet applet, String name, int count) throws NoSuchMethodException {
		for (Method m : applet.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == count) {
				return m;
			}
		}
		throw new NoSuchMethodException(name + " con " + count + " argomenti");
	}

	/** Un array elemento per elemento; un oggetto senza toString proprio con i suoi getter */
	private static String describe(Object o) throws Exception {
		if (o == null) {
			return "null";
		}
		if (o instanceof Object[]) {
			StringBuilder s = new StringBuilder("[");
			for (Object item : (Object[]) o) {
				s.append(s.length() > 1 ? ", " : "").append(describe(item));
			}
			return s.append("]").toString();
		}
		if (o.getClass().getMethod("toString").getDeclaringClass() != Object.class) {
			return o.toString();
		}
		Map<String, Object> getters = new TreeMap<>();
		for (Method m : o.getClass().getDeclaredMethods()) {
			if (m.getName().startsWith("get") && m.getParameterCount() == 0) {
				getters.put(m.getName().substring(3), m.invoke(o));
			}
		}
		return getters.toString();
	}
}
