/*
 * Decrypts the payload stored in a ticket in two stages. The RSA-encrypted key under "c1" is
 * decrypted, joined with the hashed device id, and MD5-hashed into the AES key. That key then
 * decrypts the JSON under "c2", which becomes a Payload tagged with the ticket's ws_id.
 */
package app.ticket.parse;

import android.content.Context;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.data.mapping.CryptoUtil;
import app.data.mapping.DeviceInfo;
import no.dalletro.mobileticket.data.model.Payload;
import no.dalletro.mobileticket.data.model.Ticket;

import org.json.JSONException;
import org.json.JSONObject;

public class PayloadParser {
		
	/**
	 * Nothing is caught here: any JSON, RSA or AES failure propagates to the caller as one of the
	 * declared exceptions.
	 */
	public static Payload decodePayload(Context ctx, Ticket ticket) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		Payload payload;

		final JSONObject encrypted_payload = new JSONObject(ticket.payload);
		String encrypted_aes_key = encrypted_payload.getString("c1");
		String aes_key = CryptoUtil.decryptRsa(ctx, encrypted_aes_key);
	
		// The derived key changes with the device id; the order is the decrypted key first, then
		// the device hash, and the concatenation is hashed as a whole.
		String decryption_key = aes_key + DeviceInfo.getHashedDeviceId();
		decryption_key = CryptoUtil.md5(decryption_key);
	
		String json_payload = CryptoUtil.decryptAes(encrypted_payload.getString("c2"), decryption_key);
		
		payload = Payload.parseJsonPayload(json_payload);
		payload.setTicketWsId(ticket.ws_id);
		
		return payload;
	}
	
}
