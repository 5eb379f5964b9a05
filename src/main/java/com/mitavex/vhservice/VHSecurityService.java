/*
 * Builds the encrypted API token that is sent as X-Token. apiToken gathers a MAC address, the
 * Android ID and the current language code into an XML document with fixed screen values. It then
 * encrypts that document with AES in CBC mode with PKCS7 padding and returns it as single-line
 * Base64. deviceMacAddress and deviceID supply the identifiers, while fwSerial reads a serial
 * string from a file on its own and takes no part in the token.
 */
package com.mitavex.vhservice;

import android.provider.Settings;
import android.util.Base64;

import com.mitavex.vhactivity.VHApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class VHSecurityService {
	/**
	 * Its ISO-8859-1 bytes become the AES key, so its length must give 16, 24 or 32 bytes;
	 * otherwise init throws and apiToken returns null.
	 */
	private static String SHARED_SECRET = "SHARED_SECRET_16";
	private final static String PBE_ALGORITHM = "AES/CBC/PKCS7Padding";

	/**
	 * Reads the firmware serial number. <br/>
	 * <br/>
	 * <p/>
	 * note:: this is hw dependant
	 * 
	 * @return the firmware serial number
	 */
	public static String fwSerial() {
		StringBuilder text = new StringBuilder();
		try {
			File file = new File("/mnt/asec/fwserial");
			String line;
			BufferedReader br = new BufferedReader(new FileReader(file));
			// Lines are joined with no separator, so "AB" and "CD" give "ABCD". A missing or
			// unreadable file returns null.
			while ((line = br.readLine()) != null) {
				text.append(line);
			}
			br.close();
			return text.toString();

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

	}

	public String deviceMacAddress() {

		String wiFiMacAddress = Utils.getMACAddress("wlan0");
		// eth0 is tried only when wlan0 yields an empty string.
		if (wiFiMacAddress.length() == 0) {
			wiFiMacAddress = Utils.getMACAddress("eth0");
		}
		return wiFiMacAddress;
	}
	
	public String deviceID() {
		return Settings.Secure.getString(VHApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	

	public String apiToken() {
		String macAddress = deviceMacAddress();
		String deviceId = deviceID();
		
		VHService.log("deviceId=" + deviceId);

		int width = VHService.getScreenWidthInPixels(VHApplication.getContext());
		int height = VHService.getScreenHeightInPixels(VHApplication.getContext());
		int dpi = (int) VHService.getScreenDensity(VHApplication.getContext());

		// The measured values are overwritten: tablets always report 1280 by 752, handsets 752 by
		// 1280, and both report a DPI of 1.
		if (VHService.isTablet(VHApplication.getContext())) {
			width = 1280;
			height = 752;

			dpi = 1;

			VHService.log("Token created for Tablet. MacAddress:" + macAddress);
		} else {
			width = 752;
			height = 1280;

			dpi = 1;

			VHService.log("Token created for Handset. MacAddress:"
					+ macAddress);
		}

		
		String code = "";
				
		// With no language loaded, the Locale element stays empty.
		if (VHLanguageService.getInstance().getCurrentLanguage()!=null) {
		    code = VHLanguageService.getInstance().getCurrentLanguage().code;	
		}

		
		String tokenData = "<Token xmlns=\"http://schemas.datacontract.org/2004/07/VirtualHotel.Rest.Services\""
				+ " xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">"
				+ "<Locale>" + code + "</Locale>"
				+ "<DPI>"
				+ dpi
				+ "</DPI>"
				+ "<MacAddress>"
				+ macAddress
				+ "</MacAddress>"
				+ "<PrimaryDeviceId>" + deviceId + "</PrimaryDeviceId>"
				+ "<ScreenHeight>" + height + "</ScreenHeight>"
				+ "<ScreenWidth>" + width + "</ScreenWidth>"
				+ "<ExtraData>adkjhaskfdhksajdhfjkasdhfajsfhlkadshfjkadshfjksadhljkfhjlkasdhfjkasdhjklfhasdjklhfjlkasdhfjlhasdlkjfhjlksdahflkhajsdhfkjlashldjkfhklajsdhjfkhasljkdfhjlasdhljfkds</ExtraData>"
				+ "</Token>";

		// Encrypt the token.
		byte[] iv = new byte[16];
		Arrays.fill(iv, (byte) 0x00);
		// A 16-byte IV matches the AES block size that CBC mode requires.
		IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

		String result = null;

		try {
			byte[] KEY = SHARED_SECRET.getBytes("ISO-8859-1");

			// ISO-8859-1 maps each character to one byte, and PKCS7 then pads the data up to the
			// next multiple of 16 bytes.
			byte[] srcBuff = tokenData.getBytes("ISO-8859-1");

			SecretKeySpec skeySpec = new SecretKeySpec(KEY, "AES");

			Cipher ecipher = Cipher.getInstance(PBE_ALGORITHM);
			ecipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);

			byte[] dstBuff = ecipher.doFinal(srcBuff);

			String tempResult = Base64.encodeToString(dstBuff, Base64.DEFAULT);
			// Base64.DEFAULT breaks lines every 76 characters, so tabs and line endings are
			// stripped to keep the token usable as one header value. Any failure above leaves
			// result null.
			result = tempResult.replaceAll("(\\t|\\r?\\n)+", "");

		} catch (Exception ex) {

			VHService.logE("ERROR creating apiTOKEN:", ex);
		}

		return result;

	}

}
