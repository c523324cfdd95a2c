package cz.d2s.goldlover;

import android.content.Intent;
import android.provider.Telephony;

import com.android.internal.telephony.GsmAlphabet;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * What the phone's radio hands the app: an SMS_RECEIVED intent carrying a 3GPP SMS-DELIVER PDU.
 * Text in the GSM alphabet is packed 7-bit (~ and ^ through its escape table), other text UCS-2.
 */
class SmsPdu {

    static Intent smsReceived(String sender, String text, long timeMillis) {
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", new Object[]{deliver(sender, text, timeMillis)});
        intent.putExtra("format", "3gpp");
        return intent;
    }

    static byte[] deliver(String sender, String text, long timeMillis) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                      // no SMSC address
        pdu.write(0x04);                      // SMS-DELIVER, no more messages
        String digits = sender.replace("+", "");
        pdu.write(digits.length());
        pdu.write(sender.startsWith("+") ? 0x91 : 0x81);
        writeSwappedBcd(pdu, digits);
        pdu.write(0x00);                      // protocol identifier
        byte[] septets = null;
        try {
            septets = GsmAlphabet.stringToGsm7BitPacked(text);
        } catch (Exception notGsm) {
            // not in the GSM alphabet: UCS-2
        }
        pdu.write(septets != null ? 0x00 : 0x08);
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        time.setTimeInMillis(timeMillis);
        writeSwappedBcd(pdu, String.format("%02d%02d%02d%02d%02d%02d00", time.get(Calendar.YEAR) % 100,
                time.get(Calendar.MONTH) + 1, time.get(Calendar.DAY_OF_MONTH), time.get(Calendar.HOUR_OF_DAY),
                time.get(Calendar.MINUTE), time.get(Calendar.SECOND)));
        if (septets != null) {
            pdu.write(septets, 0, septets.length); // length in septets first
        } else {
            byte[] ucs2 = text.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
            pdu.write(ucs2.length);
            pdu.write(ucs2, 0, ucs2.length);
        }
        return pdu.toByteArray();
    }

    private static void writeSwappedBcd(ByteArrayOutputStream out, String digits) {
        if (digits.length() % 2 != 0)
            digits += "F";
        for (int i = 0; i < digits.length(); i += 2)
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
    }
}
