/*
 * Reads a license XML file whose root carries a base64 "signature" attribute, recovers the license
 * bytes from it with the RSA public operation applied block by block, and reads typed fields from
 * them in a layout chosen by a version number. load runs parseLicense, which fills the fields and
 * sets status, so isGranted, getMessage and the getters reflect a license only after load. For
 * version 2 and above, the license is granted when a server socket can be bound to the licensed
 * IPv4 address. If any step throws, a license whose address is -1 is judged by start time, valid
 * days and level instead.
 */
package com.fensalor.tools;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Ver {

	// license status codes.

	public final static int GRANTED = 0x0;

	/**
	 * getMessage checks these two codes for fixed texts before falling back to the address
	 * message.
	 */
	public final static int INVALID = 0x7f000001;

	public final static int OUT_OF_DATE = 0x7f000002;

	// license fields.
	
	private int status;

	private int version;

	private String productName;

	private String productCode;

        String vendor;

        String edition;

        String region;

        String department;

	String licensee;

	private int ipAddress;

	private int level;

	/**
	 * Milliseconds since the epoch, as compared with System.currentTimeMillis and passed to Date.
	 */
	private long startTime;

	private int validDays;

	private int cpuCount;

	private String remark;

	public Ver() {
		status			= 0;
		version			= 0;
		productName		= null;
		productCode		= null;
		vendor			= null;
		edition			= null;
		region			= null;
		department		= null;
		licensee		= null;
		ipAddress		= 0;
		level			= 0;
		startTime		= 0;
		validDays		= 0;
		cpuCount		= 0;
		remark			= null;
	}

  public void load(File file) throws FileNotFoundException {

    parseLicense(file);
  }

  private void parseLicense(File file) throws FileNotFoundException {
		try{
			File licFile;
			DocumentBuilderFactory dbf;
			DocumentBuilder builder;
			Document doc;
			Element root;
			byte[] licInput = null;

			licFile = file;
			dbf = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities from the license file.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = dbf.newDocumentBuilder();
			doc = builder.parse(licFile);
			root = doc.getDocumentElement();
			String signature = root.getAttribute("signature");
			Class base64Class = null;
			try {
				// If the first Base64 class cannot be loaded the second name is tried; failure of
				// both reaches the outer catch.
				base64Class = Class.forName("com.fensalor.util.Base64");
			} catch (Throwable e) {
				base64Class = Class.forName("com.fensalor.license.util.Base64");
			}
			Method decodeBase64Method = base64Class.getMethod("decodeBase64", new Class[] {byte[].class});
			// decodeBase64 is invoked as a static method, hence the null receiver.
			licInput = (byte[])decodeBase64Method.invoke(null, new Object[]{signature.getBytes("UTF-8")});

			// RSA public key: modulus length (2 bytes), exponent length (2 bytes), modulus, exponent
			byte[] key = { /* RSA_PUBLIC_KEY_PLACEHOLDER */ };

		//	RSA公钥模数的长度(字节)
			int nlen = ((key[0] & 0xFF)<< 8) | (key[1] & 0xFF);
		//	RSA公钥指数的长度(字节)
		int elen = ((key[2] & 0xFF) << 8) | (key[3] & 0xFF);

			// The key begins with two 16-bit big-endian lengths, e.g. bytes 0x00 0x80 give nlen
			// 128, then modulus and exponent follow in that order.
			byte[] nbytes = new byte[nlen];
			byte[] ebytes = new byte[elen];

			System.arraycopy(key, 4, nbytes, 0, nlen);
			System.arraycopy(key, 4 + nlen, ebytes, 0, elen);
			// Signum 1 keeps both values positive even when the top bit of the first byte is set.
			BigInteger n = new BigInteger(1, nbytes);
			BigInteger e = new BigInteger(1, ebytes);

			// For a 1024-bit modulus keySize is 128, so a 256-byte signature gives two blocks and
			// outSize 2 * 127 = 254.
			int keySize = (n.bitLength() + 7) / 8;
			int inputBlockSize = keySize;
			int outputBlockSize = keySize - 1;
			int outSize = ((licInput.length + inputBlockSize - 1) / inputBlockSize) * outputBlockSize;
			byte[] output = new byte[outSize];
			int inputOffset = 0;
			int outputOffset = 0;
			while (inputOffset < licInput.length){
				// A short final block is copied to the front of a zero-filled array, padding it at
				// the end.
				byte[] block = new byte[inputBlockSize];
				int remainder = licInput.length - inputOffset;
				if (remainder > inputBlockSize)
					System.arraycopy(licInput, inputOffset, block, 0, inputBlockSize);
				else
					System.arraycopy(licInput, inputOffset, block, 0, remainder);

				BigInteger x = new BigInteger(1, block);
				BigInteger y = x.modPow(e, n);

				// toByteArray can add a leading sign byte or return fewer bytes; the branch
				// right-aligns the result in its slot, zero-filling shorter values and keeping the
				// last outputBlockSize bytes of longer ones.
				block = y.toByteArray();
				if (block.length <= outputBlockSize)
					System.arraycopy(block, 0, output, outputOffset + outputBlockSize - block.length, block.length);
				else
					System.arraycopy(block, block.length - outputBlockSize, output, outputOffset, outputBlockSize);

				inputOffset += inputBlockSize;
				outputOffset += outputBlockSize;
			}
		// The first four decrypted bytes give the license length and the offset of the first node,
		// each as 16-bit big-endian.
		int licLen = ((output[0] & 0xFF) << 8) | (output[1] & 0xFF);
		int licOff = ((output[2] & 0xFF) << 8) | (output[3] & 0xFF);

			// The license bytes are stored as a linked list inside the decrypted block.
			byte[] licData = new byte[licLen];
			// Each node is one data byte followed by the 16-bit offset of the next node, e.g.
			// licOff 10 reads output[10], then the next offset from output[11] and output[12].
			for (int i = 0; i < licLen; i++) {
				licData[i] = output[licOff];
				licOff = ((output[licOff + 1] & 0xFF) << 8) | (output[licOff + 2] & 0xFF);
			}

			ByteArrayInputStream bis = new ByteArrayInputStream(licData);
			DataInputStream in = new DataInputStream(bis);
				// DataInputStream reads big-endian numbers and length-prefixed modified UTF-8, so
				// the field order per version must match the writer exactly.
				version			= in.readShort();
				productName		= in.readUTF();
				productCode		= in.readUTF();
				vendor			= in.readUTF();
				if (version >= 4) {
					edition			= in.readUTF();
					region			= in.readUTF();
					department		= in.readUTF();
					licensee		= in.readUTF();
					ipAddress		= in.readInt();
					level			= in.readInt();
					startTime		= in.readLong();
					validDays		= in.readInt();
					cpuCount		= in.readInt();
					remark			= in.readUTF();
				} else if (version == 3) {
					cpuCount		= in.readInt();
					level			= in.readInt();
					startTime		= in.readLong();
					validDays		= in.readInt();
					ipAddress		= in.readInt();
					// In version 3 the licensee is optional and read only if bytes remain.
					if (in.available() != 0)
						licensee		= in.readUTF();
				} else {
				// The count may carry a "CPU" suffix, e.g. "4CPU" gives 4; other text throws
				// NumberFormatException into the catch.
				String cpus = in.readUTF();
					if (cpus.endsWith("CPU"))
						cpuCount = Integer.parseInt(cpus.substring(0, cpus.length() - 3));
					else
						cpuCount = Integer.parseInt(cpus);
					startTime	= in.readLong();
					ipAddress	= in.readInt();

					if (ipAddress == -1) {
						level = 5;
						validDays = 15;
					} else {
						level = 0;
						validDays = 0;
					}
				}	
			// status holds the raw address until the binding check or the exception handler
			// replaces it.
			status = ipAddress;

		// Check if the local machine's IP is in a valid domain.
			if (version >= 2) {
				String ipString = ((ipAddress >>> 24) & 0xFF) + "." +
					((ipAddress >>> 16) & 0xFF) + "." +
						((ipAddress >>> 8) & 0xFF) + "." +
				((ipAddress >>> 0) & 0xFF);
				// A dotted literal is parsed without a DNS lookup; port 0 with backlog 1 binds an
				// ephemeral port, which succeeds only for a local address.
				InetAddress addr = InetAddress.getByName(ipString);
				//	java.net.BindException will be thrown if failed.
				ServerSocket ss = new ServerSocket(0, 1, addr);
 				ss.close();
				status = GRANTED;
			}
		} catch(Exception e) {
			// Only -1 licenses are re-evaluated; others keep the status set before the failure.
			if (this.ipAddress == -1) {
				long l = System.currentTimeMillis() - this.startTime;
				// An hour-old start with 15 valid days gives l = 3,600,000, below 1,296,000,000,
				// so it is granted; a future start makes l negative and fails this test.
				if (l >= 0 && l < (long)this.validDays * 86400L * 1000L)
					status = GRANTED;
				else if (this.level > 0 && this.level < 6)
					status = GRANTED;
				else
					status = OUT_OF_DATE;
			}
		}
	}


  /**
   * Returns whether this license is granted.
   *
   * @return the licensing information is granted or not.
   */
  public boolean isGranted() {
    return status == GRANTED;
  }

  /**
   * Returns a message indicating the licensing status.
   *
   * @return a message indicate the licensing status.
   */
  public String getMessage() {
    if(isGranted()) {
      return "Granted.";
    } else {
			if (status == INVALID)
				return "A valid file";
			if (status == OUT_OF_DATE)
				return "Out of date";

      // Any status other than the two codes reports the licensed address.
      String ip = ((ipAddress >>> 24) & 0xFF) + "." +
                  ((ipAddress >>> 16) & 0xFF) + "." +
                  ((ipAddress >>> 8)  & 0xFF) + "." +
                  ((ipAddress >>> 0)  & 0xFF);
      return "Not granted for " + ip;
    }
  }

	public int getVersion() {
		return version;
	}

	public String getProductName() {
		return productName;
	}

	public String getProductKey() {
		// Joins vendor and edition with a slash, e.g. "A" and "B" give "A/B".
		return vendor.concat("/").concat(edition);
	}

	public int getCpuCount() {
		return cpuCount;
	}

	public int getLevel() {
		return level;
	}

	public long getStartTime() {
		return startTime;
	}

	public int getValidDays() {
		return validDays;
	}

	public String getValidPeriod() {
		Date localDate1 = new Date(this.startTime);
		// The long literal makes the product long, so large day counts do not overflow int.
		Date localDate2 = new Date(this.startTime + this.validDays * 86400000L);
		SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		StringBuffer localStringBuffer = new StringBuffer();
		localStringBuffer
			.append("From ").append(localSimpleDateFormat.format(localDate1))
			.append(" to ").append(localSimpleDateFormat.format(localDate2))
			.append(System.getProperty("line.separator"));
		return localStringBuffer.toString();
	}

	public String getIpAddress() {
		return ((ipAddress >>> 24) & 0xFF) + "." +
		((ipAddress >>> 16) & 0xFF) + "." +
		((ipAddress >>>  8) & 0xFF) + "." +
		((ipAddress >>>  0) & 0xFF);
	}

	public String getLicensee() {
		return licensee;
	}

}
