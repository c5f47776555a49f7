/*
 * Stand-in della smart card: si collega al lettore virtuale vpcd (vsmartcard-vpcd, su pcscd) e
 * risponde con il suo ATR; avviarla e' inserire la carta, fermarla e' estrarla. Le chiavi della
 * carta stanno nel token SoftHSM2 (vedi token.sh).
 * Uso: VirtualCard [atr esadecimale] [porta]
 */
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.ConnectException;
import java.net.Socket;
import java.util.HexFormat;

public class VirtualCard {

	public static final String ATR = "3b021450";

	public static void main(String[] args) throws Exception {
		byte[] atr = HexFormat.of().parseHex(args.length > 0 ? args[0] : ATR);
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 35963;
		Socket connection = null;
		// il lettore di pcscd puo' non essere ancora pronto
		for (int i = 0; connection == null; i++) {
			try {
				connection = new Socket("localhost", port);
			} catch (ConnectException e) {
				if (i == 20) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
		try (Socket socket = connection) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			System.out.println("Carta inserita nel lettore vpcd sulla porta " + port);
			for (;;) {
				byte[] msg = new byte[in.readUnsignedShort()];
				in.readFully(msg);
				byte[] answer;
				if (msg.length == 1) {
					// 0 spegni, 1 accendi, 2 reset: nessuna risposta; 4: l'ATR
					if (msg[0] != 4) {
						continue;
					}
					answer = atr;
				} else {
					// nessun comando APDU supportato: INS non supportata
					answer = new byte[] { 0x6D, 0x00 };
				}
				out.writeShort(answer.length);
				out.write(answer);
				out.flush();
			}
		} catch (EOFException e) {
			System.out.println("Lettore vpcd chiuso");
		}
	}
}
