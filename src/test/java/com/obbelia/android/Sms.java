/*
 * Builds one SMS-DELIVER PDU by hand and wraps it in the intent BillingSMSReceiver is given:
 * sender digits, protocol and coding bytes, a fixed timestamp, then the text packed seven bits per
 * character.
 */
package com.obbelia.android;

import android.content.Intent;

import java.io.ByteArrayOutputStream;

/** Test helper: an SMS_RECEIVED intent holding one GSM SMS-DELIVER PDU (7-bit text). */
final class Sms {
	static Intent received(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0); // no SMSC
		pdu.write(0x04); // SMS-DELIVER
		pdu.write(from.length());
		pdu.write(0x81);
		// An odd digit count is padded with F, and each byte holds its second digit high, so "123"
		// becomes 0x21, 0xF3.
		String digits = from.length() % 2 == 1 ? from + "F" : from;
		for (int i = 0; i < digits.length(); i += 2)
			pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
		pdu.write(0); // PID
		pdu.write(0); // 7-bit default alphabet
		byte[] time = { 0x52, 0x21, 0x61, 0x00, 0x00, 0x00, 0x00 };
		pdu.write(time, 0, time.length);
		pdu.write(text.length());
		int acc = 0, bits = 0;
		for (int i = 0; i < text.length(); i++) {
			// Septets are packed low bit first: "Th" writes 0x54 and leaves 0x34 with 6 bits, and
			// leftover bits are flushed after the loop.
			acc |= (text.charAt(i) & 0x7f) << bits;
			bits += 7;
			while (bits >= 8) {
				pdu.write(acc & 0xff);
				acc >>>= 8;
				bits -= 8;
			}
		}
		if (bits > 0)
			pdu.write(acc & 0xff);
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] { pdu.toByteArray() });
		intent.putExtra("format", "3gpp");
		return intent;
	}
}
