/*
 * Reads and rewrites a network printer's settings over TCP port 3318 as one fixed-layout 624-byte
 * record, with a 16-bit checksum appended to each request. start runs one exchange on a
 * ConfigurationThread and waits for it, and the worker reports through mConfigurationResult: 0 on
 * success, 401 if the connect fails, 402 if the send fails, 403 for a bad reply or a read error. A
 * get reply is parsed into the byte fields of the outer object. A later set sends those same
 * fields back with only the system name and SSID replaced, so a set with no successful get before
 * it sends zeros everywhere else. getConfigurationSize, getConfiguration and setConfiguration must
 * list the fields in the same order and sizes.
 */
package com.bixolon.android.library;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

public class ConfigurationTool {
	private String TAG = "BXLSERVICE";
	private ConfigurationThread mConfigurationThread;
	/**
	 * The worker thread writes this and start reads it after join, so it is volatile; start
	 * presets it to 403 so that an exchange that times out reports that code.
	 */
	private volatile int mConfigurationResult;
	
	/**
	 * Single-byte fields of the record, kept and resent as raw bytes; getConfigurationSize counts
	 * them as the literals 3, 2, 2, 1 and 7.
	 */
	private byte mRegion;
	private byte mNetworkMode;
	private byte mIpConfigMode;
	private byte mAuthMode;
	private byte mCryptoMode;
	private byte mAdhocChannel;
	private byte mEapMode;
	private byte mDummy1;
	private byte mIpDefaultTtl;
	private byte mDummy2;
	private byte mIsWebSsl;
	private byte mIsTelnet;
	private byte mIsFtp;
	private byte mIsSnmp;
	private byte mIsSnmpTrap;

	
	/**
	 * Receives the reply's 18-byte header, the same length as each protocol string in
	 * ConfigurationThread, so its length also fixes how many bytes run compares.
	 */
	private	byte[]	mConfigurationCurrentValue	= new byte[18];
	private	byte[]	mSystemName					= new byte[64];	// Printer Name [64]
	private	byte[]	mIpAddress					= new byte[4];	// TCP0 IP Address default to 0 [4]
	private	byte[]	mSubNetMask					= new byte[4];	// Sub Net Mask default to 0 [4]
	private	byte[]	mGateway					= new byte[4];	// Gateway default to 0 [4]
	private	byte[]	mSsid						= new byte[32];	// Network name for WLAN connection [32]
	private	byte[]	mWebKey0					= new byte[26];	// WLAN WEP key [26]
	private	byte[]	mWebKey1					= new byte[26];	// WLAN WEP key [26]
	private	byte[]	mWebKey2					= new byte[26];	// WLAN WEP key [26]
	private	byte[]	mWebKey3					= new byte[26];	// WLAN WEP key [26]
	private	byte[]	mPskKey						= new byte[64];	// pre-shared key [64]
	private	byte[]	mEapId						= new byte[32];	// EAP ID
	private	byte[]	mEapPassword				= new byte[32];	// EAP Passwd
	private	byte[]	mUserName					= new byte[32];	// UserName
	private	byte[]	mUserPassword				= new byte[32];	// User Passwd
	private	byte[]	mPrinterPort				= new byte[2];	// Printer Port [2]
	private	byte[]	mSysContact					= new byte[64];	// Contact for SNMP [64]
	private	byte[]	mSysLocation				= new byte[64];	// Location for SNMP [64]
	private	byte[]	mSnmpSetCommunity			= new byte[16];	// SetCommunity for SNMP [16]
	private	byte[]	mSnmpGetCommunity			= new byte[16];	// GetCommunity for SNMP [16]
	private	byte[]	mSnmpTrapCommunity			= new byte[16];	// TrapCommunity for SNMP [16]
	private	byte[]	mTrapIp						= new byte[4];	// Trap IP for SNMP [4]
	private	byte[]	mInactivityTime				= new byte[3];	// Inactivity Time [3]
	private	byte[]	mCheckSum					= new byte[2];	// Checksum [2]

	/**
	 * Starts a get or set exchange on its own thread and waits up to ten seconds for its result;
	 * an exchange that takes longer gives 403. 201 means set was asked for without a name and an
	 * SSID.
	 */
	public synchronized int start(String ipAddress, boolean isGetConfiguration, String[] args) {
		// Only an exchange that is still running is interrupted, and a finished one is simply
		// replaced; interrupt does not wait for the old thread to end.
		if(mConfigurationThread != null) {
			if(mConfigurationThread.isAlive()) {
				mConfigurationThread.interrupt();
				mConfigurationThread = null;
				
			}
		}
		mConfigurationThread = new ConfigurationThread();
		mConfigurationThread.setAttribute(ipAddress, isGetConfiguration);
		// Set needs both strings before any byte field is touched; with fewer than two arguments
		// the method returns 201 without starting the thread.
		if(!isGetConfiguration) {
			if(args == null || args.length < 2) {
				return 201;
			}
			int i;
			// getBytes uses the platform default charset; a name longer than 64 bytes is cut at 64
			// and a shorter one is zero-padded, so no bytes of an earlier name remain.
			byte[] nameInBytes = args[0].getBytes();
			for(i = 0; i < nameInBytes.length; i ++) {
				if(i >= mSystemName.length) {
					break;
				}
				mSystemName[i] = nameInBytes[i];
			}
			
			for(i = i; i < mSystemName.length; i ++) {
				mSystemName[i] = 0x00;
			}
			
			int j;
			// Same copy for the SSID into 32 bytes; for example, a 5-byte SSID leaves bytes 5 to
			// 31 as zero.
			byte[] ssidInBytes = args[1].getBytes();
			for(j = 0; j < ssidInBytes.length; j ++) {
				if(j >= mSsid.length) {
					break;
				}
				mSsid[j] = ssidInBytes[j];
			}
			
			for(j = j; j < mSsid.length; j ++) {
				mSsid[j] = 0x00;
			}
		}
		mConfigurationResult = 403;
		mConfigurationThread.start();
		try {
			// Waits at most ten seconds; after a timeout the worker keeps running and whatever
			// value is current at that moment, possibly still 403, is returned.
			mConfigurationThread.join(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
			TextLog.log.write(TAG , e.toString());
		}
		return mConfigurationResult;
	}
	
	
	/**
	 * Decodes the 64-byte name with the default charset; trim strips the zero padding because it
	 * removes every character up to U+0020 from both ends.
	 */
	public String getSystemName() {
		String systemName = new String(mSystemName);
		systemName = systemName.trim();
		return systemName;
	}
	
	/**
	 * Same decoding for the 32-byte SSID.
	 */
	public String getSsid() {
		String ssid = new String(mSsid);
		ssid = ssid.trim();
		return ssid;
	}
	
	/**
	 * Length of the whole record, header and checksum included: 18 + 64 + 3 + 12 + 32 + 2 + 104 +
	 * 64 + 2 + 128 + 2 + 1 + 128 + 7 + 48 + 4 + 3 + 2 = 624 bytes. The set request and the get
	 * reply both use this size.
	 */
	private int getConfigurationSize() {
		int totalSize = 0;
		totalSize += mConfigurationCurrentValue.length;
		totalSize += mSystemName.length;
		totalSize += 3;
		totalSize += mIpAddress.length;
		totalSize += mSubNetMask.length;
		totalSize += mGateway.length;
		totalSize += mSsid.length;
		totalSize += 2;
		totalSize += mWebKey0.length;
		totalSize += mWebKey1.length;
		totalSize += mWebKey2.length;
		totalSize += mWebKey3.length;
		totalSize += mPskKey.length;
		totalSize += 2;
		totalSize += mEapId.length;
		totalSize += mEapPassword.length;
		totalSize += mUserName.length;
		totalSize += mUserPassword.length;
		totalSize += mPrinterPort.length;
		totalSize += 1;
		totalSize += mSysContact.length;
		totalSize += mSysLocation.length;
		totalSize += 7;
		totalSize += mSnmpSetCommunity.length;
		totalSize += mSnmpGetCommunity.length;
		totalSize += mSnmpTrapCommunity.length;
		totalSize += mTrapIp.length;
		totalSize += mInactivityTime.length;
		totalSize += mCheckSum.length;
		return totalSize;
	}

	/**
	 * Runs one connect, send and receive exchange and reports only through mConfigurationResult;
	 * setAttribute must be called before the thread starts.
	 */
	private class ConfigurationThread extends Thread {
		private final int PRINTER_PORT = 3318;
		/**
		 * Each protocol string is 18 bytes long, and a reply is told apart only by its first 18
		 * bytes.
		 */
		private final String GET_CONFIGURATION = "__[I_F]__[IF__GET]";
		private final String CURRENT_CONFIGURATION = "__[I_F]__[IF__CUR]";
		private final String SET_CONFIGURATION = "__[I_F]__[IF__SET]";
		private final String SUCCESS_MESSAGE = "__[I_F]__[IF__SUC]";
		private final String FAIL_MESSAGE = "__[I_F]__[___FAIL]";
		private String mConnectIpAddress;
		private boolean mIsGetConfiguration = false;
		
		/**
		 * Sums the data as big-endian 16-bit words into a long, folds the carries back into 16
		 * bits, swaps the two bytes and returns the complement. Callers reverse the bytes again
		 * and write them with putShort, so the complemented sum goes out high byte first: a sum of
		 * 0xABCD becomes 0xCDAB, is returned as 0x3254 and is sent as 0x54 0x32. Both callers pass
		 * even lengths (20 and 624) over buffers whose last two bytes are still zero, so those
		 * bytes add nothing. Any exception returns 0.
		 */
		private short Checksum(byte[] data, int length) {
			try {
				short[] buffer = new short[length];
				for (int i = 0; i < length; i++)
					buffer[i] = toUnsigned(data[i]);
				int count = length;
				if (length % 2 == 1) {
					count = length + 1;
				}
				long sum = 0;
				int index = 0;
				while (count > 1) {
					// For bytes of 0x80 or more the shift overflows short, so toUnsigned restores
					// the high byte before the low byte is ORed in; operands are read left to
					// right, high byte first.
					sum += toUnsigned((short) (buffer[index++] << 8))
							| buffer[index++];
					count -= 2;
				}
				if (count > 0)
					sum += toUnsigned((short) (buffer[index] << 8));

				// Adds the upper half into the lower; the second fold catches any carry the first
				// addition makes.
				sum = toUnsigned((int) ((sum >> 16) + (sum & 0xffff)));
				if ((sum & 0xffff0000) != 0)
					sum = toUnsigned((int) ((sum >> 16) + (sum & 0xffff)));
				sum = ((sum & 0x00ff) << 8) | ((sum & 0xff00) >> 8);

				while (true) {
					long carry = sum >> 16;
					if (carry == 0)
						break;

					sum = (sum & 0xFFFF) + carry;
				}
				int checksum = (int) (sum & 0xffff);
				checksum = ~checksum;
				return (short) checksum;
			} catch (Exception e) {
				e.printStackTrace();
				TextLog.log.write(TAG , e.toString());
				return 0;
			}
		}

		/**
		 * Widening helpers that undo sign extension: short to 0..65535, int to 0..2^32-1 and byte
		 * to 0..255.
		 */
		private int toUnsigned(short x) {
			return ((int) x) & 0xffff;
		}

		private long toUnsigned(int x) {
			return ((long) x) & 0xffffffffL;
		}

		private short toUnsigned(byte x) {
			return (short) (((short) x) & 0xff);
		}
		
		
		/**
		 * Reads the reply in record order from position 0, putting the header into
		 * mConfigurationCurrentValue; the two checksum bytes at the end are left unread.
		 */
		private void getConfiguration(ByteBuffer buffer) {
			buffer.get(mConfigurationCurrentValue);
			buffer.get(mSystemName);
			mRegion = buffer.get();
			mNetworkMode = buffer.get();
			mIpConfigMode = buffer.get();
			buffer.get(mIpAddress);
			buffer.get(mSubNetMask);
			buffer.get(mGateway);
			buffer.get(mSsid);
			mAuthMode = buffer.get();
			mCryptoMode = buffer.get();
			buffer.get(mWebKey0);
			buffer.get(mWebKey1);
			buffer.get(mWebKey2);
			buffer.get(mWebKey3);
			buffer.get(mPskKey);
			mAdhocChannel = buffer.get();
			mEapMode = buffer.get();
			buffer.get(mEapId);
			buffer.get(mEapPassword);
			buffer.get(mUserName);
			buffer.get(mUserPassword);
			buffer.get(mPrinterPort);
			mDummy1 = buffer.get();
			buffer.get(mSysContact);
			buffer.get(mSysLocation);
			mIpDefaultTtl = buffer.get();
			mDummy2 = buffer.get();
			mIsWebSsl = buffer.get();
			mIsTelnet = buffer.get();
			mIsFtp = buffer.get();
			mIsSnmp = buffer.get();
			mIsSnmpTrap = buffer.get();
			buffer.get(mSnmpSetCommunity);
			buffer.get(mSnmpGetCommunity);
			buffer.get(mSnmpTrapCommunity);
			buffer.get(mTrapIp);
			buffer.get(mInactivityTime);
		}
		
		/**
		 * Writes the SET_CONFIGURATION header and each field in the order getConfiguration reads
		 * them, which fills 622 of the 624 bytes, then puts the checksum into the last two.
		 */
		private void setConfiguration(ByteBuffer buffer) {
			buffer.put(SET_CONFIGURATION.getBytes());
			buffer.put(mSystemName);
			buffer.put(mRegion);
			buffer.put(mNetworkMode);
			buffer.put(mIpConfigMode);
			buffer.put(mIpAddress);
			buffer.put(mSubNetMask);
			buffer.put(mGateway);
			buffer.put(mSsid);
			buffer.put(mAuthMode);
			buffer.put(mCryptoMode);
			buffer.put(mWebKey0);
			buffer.put(mWebKey1);
			buffer.put(mWebKey2);
			buffer.put(mWebKey3);
			buffer.put(mPskKey);
			buffer.put(mAdhocChannel);
			buffer.put(mEapMode);
			buffer.put(mEapId);
			buffer.put(mEapPassword);
			buffer.put(mUserName);
			buffer.put(mUserPassword);
			buffer.put(mPrinterPort);
			buffer.put(mDummy1);
			buffer.put(mSysContact);
			buffer.put(mSysLocation);
			buffer.put(mIpDefaultTtl);
			buffer.put(mDummy2);
			buffer.put(mIsWebSsl);
			buffer.put(mIsTelnet);
			buffer.put(mIsFtp);
			buffer.put(mIsSnmp);
			buffer.put(mIsSnmpTrap);
			buffer.put(mSnmpSetCommunity);
			buffer.put(mSnmpGetCommunity);
			buffer.put(mSnmpTrapCommunity);
			buffer.put(mTrapIp);
			buffer.put(mInactivityTime);
			// The checksum is taken over the whole array while its final two bytes are still zero.
			buffer.putShort(Short.reverseBytes(Checksum(buffer.array(), buffer.capacity())));
		}
		
		private void setAttribute(String ipAddress, boolean isGetConfiguration) {
			mConnectIpAddress = ipAddress;
			mIsGetConfiguration = isGetConfiguration;
			
		}
		@Override
		public void run() {
			Socket socket;
			try {
				// Failures in name resolution and in connecting both surface as IOException here
				// and give 401.
				InetAddress inetAddress = InetAddress.getByName(mConnectIpAddress);
				socket = new Socket(inetAddress, PRINTER_PORT);
			} catch (IOException e) {
				mConfigurationResult = 401;
				TextLog.log.write(TAG , e.toString());
				return;
			}
			
			try {
				ByteBuffer sendBuffer;
				if(mIsGetConfiguration) {
					// A get request is only the 18-byte header plus its checksum, 20 bytes in all.
					int sendBufferSize = GET_CONFIGURATION.length() + 2;
					sendBuffer = ByteBuffer.allocate(sendBufferSize);
					sendBuffer.put(GET_CONFIGURATION.getBytes());
					short checkSum = Checksum(sendBuffer.array(), sendBuffer.capacity());
					sendBuffer.putShort(Short.reverseBytes(checkSum));
				} else {
					sendBuffer = ByteBuffer.allocate(getConfigurationSize());
					setConfiguration(sendBuffer);
				}
				// Any write failure gives 402.
				DataOutputStream outputStream = new DataOutputStream(socket.getOutputStream());
				outputStream.write(sendBuffer.array());
			} catch (IOException e) {
				mConfigurationResult = 402;
				TextLog.log.write(TAG , e.toString());
				return;
			}
			
			try {
				DataInputStream inputStream = new DataInputStream(socket.getInputStream());
				int receiveBufferSize = getConfigurationSize();
				byte[] receiveBuffer = new byte[receiveBufferSize];
				int readed = 0;
				
				int cmpSize = 0;
    			// Get waits for the full 624-byte record, while set needs only the 20-byte header
    			// and checksum, though a single read may take more. End of stream stops the loop
    			// early, and the header check below then decides the result.
    			if(mIsGetConfiguration) {
    				cmpSize = receiveBufferSize;
    			} else {
    				cmpSize = CURRENT_CONFIGURATION.length() + 2;
    			}
				while(readed < cmpSize) {
					int count = inputStream.read(receiveBuffer, readed, receiveBufferSize - readed);
					if(count < 0) {
						break;
					}
					readed += count;
				}
				socket.close();
				String result = new String(receiveBuffer, 0, receiveBufferSize);
				// Only the first 18 bytes decide the result; a short read leaves zeros there and
				// falls through to 403.
				String cmp = new String(receiveBuffer, 0, mConfigurationCurrentValue.length);
				
				// A CURRENT_CONFIGURATION header is accepted only for get, and only then is the
				// whole record parsed into the outer fields.
				if(mIsGetConfiguration && cmp.equals(CURRENT_CONFIGURATION)) {
					getConfiguration(ByteBuffer.wrap(receiveBuffer));
					mConfigurationResult = 0;
					return;
				} 
				
				// A set counts as done only on SUCCESS_MESSAGE; any other header, FAIL_MESSAGE
				// included, gives 403.
				if(!mIsGetConfiguration && cmp.equals(SUCCESS_MESSAGE)) {
					mConfigurationResult = 0;
					return;
				}
				
				mConfigurationResult = 403;
				return;
			} catch (IOException e) {
				// Read and close failures also give 403.
				mConfigurationResult = 403;
				TextLog.log.write(TAG , e.toString());
			}
		}
	}
}
