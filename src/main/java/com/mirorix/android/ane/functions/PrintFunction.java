/*
 * Prints a job on a Bluetooth or TCP printer when the extension function is called. call checks
 * Bluetooth, stores the arguments in fields and starts a thread that runs doPrint. doPrint picks a
 * connect, send and disconnect method by model and repeats the send once per copy, with a pause
 * between copies. Most send methods read printer.txt from the app path line by line: @END@, @LOGO@
 * and @SIGN@ lines become page ends, logo images and the signature image, and other lines are sent
 * as text. The MT31 path prints the pages of printer.pdf instead, and every send uses connection
 * objects and streams that its connect method left in fields.
 */
package com.mirorix.android.ane.functions;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.bixolon.android.library.BxlService;
import com.brilavik.sdk.thermalprinter.PrinterException;
import com.brilavik.sdk.thermalprinter.PrinterManager;
import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.BluetoothConnectionInsecure;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.TcpConnection;
import com.zebra.sdk.graphics.internal.ZebraImageAndroid;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;

import cpcl.PrinterHelper;

import it.custom.printer.api.android.CustomAndroidAPI;
import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.CustomPrinter;
import it.custom.printer.api.android.PrinterFont;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.UUID;

import zj.com.command.sdk.Command;
import zj.com.command.sdk.PrintPicture;

public class PrintFunction implements FREFunction {

	/**
	 * Folder holding printer.txt, printer.pdf and sign.jpg; pathlogo is the folder whose Images
	 * subfolder holds the logo files.
	 */
	String pathapp;
	String pathlogo;
	Activity activity;
	String macadd;

	Connection connection;
	ZebraPrinter printer;

	InputStream InStream = null;
	OutputStream OutStream = null;
	BluetoothAdapter bt_adapter = BluetoothAdapter.getDefaultAdapter();
	BluetoothDevice bt_device = null;
	BluetoothSocket bt_socket = null;

	BxlService mBxlService = null;
	PrinterManager mPrinterManager = null;
	BluetoothDevice[] btDeviceList = null;
	CustomPrinter prnDevice = null;
	PrinterFont fntPrinterNormal = null;
	/**
	 * Line ending added to every text line and command; it is "\r" only when model 4 is used with
	 * conn 1, and "\r\n" otherwise.
	 */
	String CrLf = "";
		
	int copies = 1;
    int timer = 1;
	int model = 0; // 0=Zebra, 1=Bixolon, 2=Seiko, 3=Custom, 4=Standard
	                      // 5=MT31
	int conn = 0; // 0=Bluetooth, 1=insecure Bluetooth, 2=TCP, 3=ESC/POS over Bluetooth
	int sdkVersion = Build.VERSION.SDK_INT;

	@Override
	public FREObject call(FREContext context, FREObject[] args) {		
		// The printing thread reads these fields, so they hold whatever the latest call stored.
		activity = context.getActivity();
				
		// Six arguments are read: app path, printer address, copies, timer seconds, model and
		// connection type; with fewer than six nothing prints.
		if (args == null || args.length < 6) {
			Log.e("AndroidExtensions", "Invalid arguments number for PrintFunction! (requested: mac address, copies: int, timer: int, print model: int, conn type: int)");
			return null;
		}
		
		// Both Bluetooth checks run for every model and connection type, TCP included, and end the
		// call with a toast.
		if(bt_adapter == null) {
			Toast.makeText(activity, "Device does not support Bluetooth", Toast.LENGTH_SHORT).show();
			return null;
		}
		if (!bt_adapter.isEnabled()) {
			Toast.makeText(activity, "Bluetooth is not enabled", Toast.LENGTH_SHORT).show();
			return null;
		}
		
		Toast.makeText(activity, "Printing...", Toast.LENGTH_SHORT).show();
		
		try {
	    	pathapp = args[0].getAsString();
	    	// Above API 29 logos are read from the app path, otherwise from the external storage
	    	// root; e.g. on API 30 a logo is pathapp/Images/logo1.jpg.
	    	if(sdkVersion > 29)
	    		pathlogo = pathapp;
			else
				pathlogo = Environment.getExternalStorageDirectory().getPath();
			macadd = args[1].getAsString();
			copies = args[2].getAsInt();
			timer = args[3].getAsInt();
			model = args[4].getAsInt();
			conn = args[5].getAsInt();
			
			// E.g. model 5 with conn 3 runs as model 4, so the ESC/POS path is used instead of the
			// PDF path.
			if(model == 5 && conn > 0)
				model = 4; // MT31 allowed only for bluetooth
			
			if(model == 4 && conn == 1)
				CrLf = "\r";
			else
				CrLf = "\r\n"; 
			
            // start a new thread to send printer content
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The printing thread gets its own Looper so that code it calls can create
                    // handlers; once doPrint returns, loop() handles what is still due and ends.
                    Looper.prepare();
                    
					doPrint();
					
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                    Looper.myLooper().quit();
                }
            }).start();
		}
		catch(Exception e) {
			Log.e("AndroidExtensions", "Error: " + e.getMessage(),e);
		}
    	
		// Always returns null; the print result is not reported back, and an exception while
		// reading arguments is only logged.
		return null;
	}

	/**
	 * The send methods return true on failure, so each copy loop prints copies times and stops
	 * after the first copy that fails. The wait between copies is timer * 1000 ms, so timer 3
	 * waits 3000 ms.
	 */
	private void doPrint () {
		boolean error = false;
		if(model == 0) {
			printer = connectZebra();
			if(printer != null) {
				for (int i = 0; i < copies; i++) {
					error = sendPrnContentZebra();
					if(error)
						break;
        			sleep(timer * 1000);
				}
			}
			// Called even when connecting failed; it only closes a connection that was created.
			disconnectZebra();
		}
		else if(model == 1) {
			if(connectBixolon()) {
				for (int i = 0; i < copies; i++) {
					error = sendPrnContentBixolon();
					if(error)
						break;
        			sleep(timer * 1000);
				}
			}
			disconnectBixolon();
		}
		else if(model == 2) {
			if(connectSeiko()) {
				for (int i = 0; i < copies; i++) {
					error = sendPrnContentSeiko();
					if(error)
						break;
        			sleep(timer * 1000);
				}
			}
			disconnectSeiko();
		}
		else if(model == 3) {
			if(connectCustom()) {
				try {
					// Font used for every text line on the Custom path: size 0, no emphasis,
					// italic or underline, justification 1.
					fntPrinterNormal = new PrinterFont();
					fntPrinterNormal.setCharHeight(0);
					fntPrinterNormal.setCharWidth(0);
					fntPrinterNormal.setEmphasized(false);
					fntPrinterNormal.setItalic(false);
					fntPrinterNormal.setUnderline(false);
					fntPrinterNormal.setJustification(1);
					fntPrinterNormal.setInternationalCharSet(0);
				} catch (CustomException e) {
					disconnectCustom();
				} catch (Exception e) {
					disconnectCustom();
				}

				for (int i = 0; i < copies; i++) {
					error = sendPrnContentCustom();
					if(error)
						break;
        			sleep(timer * 1000);
				}
			}
			disconnectCustom();
		}
		else if(model == 4) {
			// getRemoteDevice throws IllegalArgumentException for a malformed address, such as a
			// "port:host" one, so only a valid Bluetooth address is looked up.
			bt_device = BluetoothAdapter.checkBluetoothAddress(macadd) ? bt_adapter.getRemoteDevice(macadd) : null;
			// Returning here also skips deleting sign.jpg below.
			if(bt_device == null)
				return;
			
			// OpenBT leaves OutStream null when the socket cannot connect, and then no copy is
			// sent.
			OpenBT();
			if(OutStream != null) {
				for (int i = 0; i < copies; i++) {
					error = sendPrnContentBT();
					if(error)
						break;
        			sleep(timer * 1000);
				}
			}
			CloseBT();
		}	
		else if(model == 5) {
			if(connectMT31()) {
				for (int i = 0; i < copies; i++) {
					error = sendPrnContentMT31();
					if(error)
						break;
        			sleep(timer * 1000);
				}
			}
			disconnectMT31();
		}
		
		// The signature is removed after the job, so a later job only finds a sign.jpg that was
		// written for it.
		File signfile = new File(pathapp + "/sign.jpg");
    	if(signfile.exists()) {
		    signfile.delete();
    	}
	}
	
	/**
	 * Builds a Zebra SDK connection from conn, opens it and waits 2000 ms, then asks for a CPCL
	 * printer; it returns null when open or the factory throws, and doPrint then skips the copies.
	 */
	private ZebraPrinter connectZebra() {
		connection = null;
		if (conn == 2) {
            // address given as "port:host"
            String[] portAddress = macadd.split(":");
            // E.g. "9100:host" gives port 9100 and host "host".
            int tcpPort = Integer.parseInt(portAddress[0]);
            connection = new TcpConnection(portAddress[1], tcpPort);
		}
		else if(conn == 1) {
			connection = new BluetoothConnectionInsecure(macadd);
		}
		else {
			connection = new BluetoothConnection(macadd);
		}

		try {
            connection.open();
            sleep(2000);
        } catch (ConnectionException e) {
            return null;
        }

        ZebraPrinter printer = null;

        if (connection.isConnected()) {
            try {
                printer = ZebraPrinterFactory.getInstance(PrinterLanguage.CPCL, connection);
            } catch (ConnectionException e) {
            }
        }
        
        return printer;
	}

	/**
	 * Waits 2000 ms before closing; close errors are ignored.
	 */
	private void disconnectZebra() {
		try {
			if (connection != null) {
				sleep(2000);
				connection.close();
			}
		} catch (ConnectionException e) {
		}
	}
	
	private boolean sendPrnContentZebra() {
		boolean error = false;
		try {
			InputStream inputStream = new FileInputStream(pathapp + "/printer.txt");
			
        	BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        	String line;
        	String content = "";
        	
        	Bitmap bmpLogo, bmpSign;
        	
        	while ((line = br.readLine()) != null) {
        		if(line.contains("@END@")) {
		            content +=
						"FORM" + CrLf + 
						"PRINT" + CrLf;
    	            connection.write(content.getBytes());
            		sleep(1500);
		            content = "";
        		}
        		else if(line.contains("@LOGO@")) {
		            // The rest of the line names the logo: "@LOGO@2" loads
		            // pathlogo/Images/logo2.jpg; a missing file decodes to null and the line is
		            // skipped.
		            bmpLogo = BitmapFactory.decodeFile(pathlogo + "/Images/logo" + line.replace("@LOGO@", "") + ".jpg");
        			if(bmpLogo != null) {
        	            // A utilities block with a zero-length form goes ahead of the image, and
        	            // the logo is then drawn at 850 x 150.
        	            String header = "! UTILITIES" + CrLf + 
								"IN-MILLIMETERS" + CrLf +
								"SETFF 0 0" + CrLf + 
								"PAGE-WIDTH 832" + CrLf +
								"FORM" + CrLf + 
								"PRINT" + CrLf;
        	            connection.write(header.getBytes());
                		sleep(500);
        				
	            		printer.printImage(new ZebraImageAndroid(bmpLogo), 0, 0, 850, 150, false);
        			}
        		}
        		else if(line.contains("@SIGN@")) {
		            bmpSign = BitmapFactory.decodeFile(pathapp + "/sign.jpg");
        			if(bmpSign != null) {
	    	            String header = "! UTILITIES" + CrLf + 
								"IN-MILLIMETERS" + CrLf +
								"SETFF 10 0" + CrLf + 
								"PAGE-WIDTH 832" + CrLf +
								"FORM" + CrLf + 
								"PRINT" + CrLf;
    	            connection.write(header.getBytes());
            		sleep(500);
        				
		            // The signature is drawn at 425 x 75, half the logo's width and height.
		            printer.printImage(new ZebraImageAndroid(bmpSign), 0, 0, 425, 75, false);
        			}
        		}
        		else {
        			content += line + CrLf;
        		}
        	}
			inputStream.close();
		} catch (IOException e) {
			error = true;
		} catch (ConnectionException e) {
			error = true;
		}
		return error;
	}
	
	
	/**
	 * Connect returning 0 counts as connected; it takes no address, so macadd is not used for
	 * Bixolon.
	 */
	private boolean connectBixolon() {
		boolean error = false;
		
		mBxlService = new BxlService();
		int result = mBxlService.Connect();

		if (result != 0) {
			error = true;
		}
		
		return !error;
	}

	private void disconnectBixolon() {
		// Runs even when Connect failed, on the service made by connectBixolon.
		mBxlService.Disconnect();
		mBxlService = null;
	}
	
	private boolean sendPrnContentBixolon() {
		boolean error = false;
		
		try {
			InputStream inputStream = new FileInputStream(pathapp + "/printer.txt");
			
        	BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        	String line;
        	// a failed print stops this copy without retrying
        	while ((line = br.readLine()) != null) {
        		if(line.contains("@END@")) {
        			// Bixolon gets no page end; @END@ lines are dropped.
        			continue;
        		}
        		else if(line.contains("@LOGO@")) {
        			int result = mBxlService.PrintImage(pathlogo + "/Images/logo" + line.replace("@LOGO@", "") + ".jpg", -1, 1, 50);
        			if(result != 0) {
        				// A nonzero result from the printer ends this copy but still counts as
        				// success.
        				break;
        			}
        		}
        		else if(line.contains("@SIGN@")) {
        			int result = mBxlService.PrintImage(pathapp + "/sign.jpg", -1, 0, 50);
        			if(result != 0) {
        				break;
        			}
        		}
        		else {
        			int result = mBxlService.PrintText(line + CrLf, 0, 0, 0);
        			if(result != 0) {
        				break;
        			}
        		}
        	}
			inputStream.close();
		} catch (IOException e) {
			error = true;
		}
		
		return error;
	}
	
	
	private boolean connectSeiko() {
		boolean error = false;
		
		mPrinterManager = new PrinterManager();
        try {
			// Connects a DPU-S445 at macadd; a PrinterException means failure.
			mPrinterManager.connect(PrinterManager.PRINTER_MODEL_DPU_S445, macadd);
		} catch (PrinterException e1) {
			error = true;
		}
 
		return !error;
	}

	private void disconnectSeiko() {
		try {
			mPrinterManager.disconnect();
		} catch (PrinterException e) {
		}
		mPrinterManager = null;
	}

	private boolean sendPrnContentSeiko() {
		boolean error = false;
		
        try {
			InputStream inputStream = new FileInputStream(pathapp + "/printer.txt");
			
        	BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        	String line;
        	while ((line = br.readLine()) != null) {
        		if(line.contains("@END@")) {
            		// A page end is three line breaks; a signature image is followed by the same
            		// three.
            		mPrinterManager.sendText(CrLf + CrLf + CrLf);
        		}
        		else if(line.contains("@LOGO@")) {
            		mPrinterManager.sendDataFile(pathlogo + "/Images/logo" + line.replace("@LOGO@", "") + ".jpg");
        		}
        		else if(line.contains("@SIGN@")) {
            		mPrinterManager.sendDataFile(pathapp + "/sign.jpg");
            		mPrinterManager.sendText(CrLf + CrLf + CrLf);
        		}
        		else {
        			mPrinterManager.sendText(line + CrLf);
        		}
        	}
			inputStream.close();
		} catch (IOException e) {
			error = true;
		} catch (PrinterException e) {
			error = true;
		}
		
		return error;
	}
	
	
	private boolean connectCustom() {
		boolean ok = false;
		
		try {
			btDeviceList = CustomAndroidAPI.EnumBluetoothDevices();
			if(btDeviceList!=null && btDeviceList.length!=0) {
				// Uses the Bluetooth device the Custom API lists under macadd; an existing driver
				// is reused.
				int d = 0;
				// The scan ignores case; if no device matches, d equals the list length and no
				// driver is made, so ok stays false unless prnDevice was already set.
				while (d < btDeviceList.length && !btDeviceList[d].getAddress().equalsIgnoreCase(macadd))
					d++;
				if(prnDevice == null && d < btDeviceList.length) {
					CustomAndroidAPI api = new CustomAndroidAPI();
		            prnDevice = api.getPrinterDriverBT(btDeviceList[d]);
				}
		        if(prnDevice != null)
		        	ok = true;
			}
		}
		catch (CustomException e) {
		}
		
		return ok;
	}

	private void disconnectCustom() {
		try {
			if (prnDevice != null)
				prnDevice.close();
		} catch (CustomException e) {
		}
		prnDevice = null;
	}

	private boolean sendPrnContentCustom() {
		boolean error = false;

        try {
			InputStream inputStream = new FileInputStream(pathapp + "/printer.txt");
			
        	Bitmap bmpLogo, bmpSign;
        	
        	BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        	String line;
        	while ((line = br.readLine()) != null) {
        		if(line.contains("@END@")) {
        			// @END@ feeds three lines and cuts; a signature line feeds and cuts after its
        			// image as well.
        			prnDevice.feed(3);
            		prnDevice.cut(0);
        		}
        		else if(line.contains("@LOGO@")) {
		        	bmpLogo = BitmapFactory.decodeFile(pathlogo + "/Images/logo" + line.replace("@LOGO@", "") + ".jpg");
	                prnDevice.printImage(bmpLogo, -1, 1, 0);
        		}
        		else if(line.contains("@SIGN@")) {
		            bmpSign = BitmapFactory.decodeFile(pathapp + "/sign.jpg");
	                prnDevice.printImage(bmpSign, -1, 1, 0);
        			prnDevice.feed(3);
            		prnDevice.cut(0);
        		}
        		else {
        			prnDevice.printText(line + CrLf, fntPrinterNormal);
        		}
        	}
			inputStream.close();
		} catch (IOException e) {
			error = true;
		} catch (CustomException e) {
			error = true;
		}
		
		return error;
	}

	
	/**
	 * Opens an RFCOMM socket to bt_device with the UUID below and keeps both streams in fields;
	 * any failure is swallowed and leaves OutStream null.
	 */
	private void OpenBT() {
        String uuidSerialPortProfile = "00001101-0000-1000-8000-00805f9b34fb";

		try {
			UUID uuid = UUID.fromString(uuidSerialPortProfile);
			bt_socket = bt_device.createRfcommSocketToServiceRecord(uuid);
			bt_socket.connect();
            InStream = bt_socket.getInputStream();
            OutStream = bt_socket.getOutputStream();
		} catch (Exception ex) {
		}
    }

	/**
	 * Waits 2000 ms, then closes input, output and socket in that order; an IOException skips the
	 * closes still left.
	 */
	private void CloseBT() {
        try {
			sleep(2000);
            if (InStream != null) {
                InStream.close();
                InStream = null;
            }

            if (OutStream != null) {
                OutStream.close();
                OutStream = null;
            }

			if (bt_socket != null) {
                bt_socket.close();
                bt_socket = null;
				}
            } catch (IOException ex) { }
    }
	
	private boolean sendPrnContentBT() {
		boolean error = false;

        try {
			InputStream inputStream = new FileInputStream(pathapp + "/printer.txt");
			
        	Bitmap bmpLogo, bmpSign;
        	String tmpcpcl;
        	
        	BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        	String line;
        	String content = "";
        	while ((line = br.readLine()) != null) {
        		if(line.contains("@END@")) {
                	if(conn == 0)
                		content += "FORM" + CrLf + "PRINT" + CrLf;
                	else
                		content += CrLf + CrLf + CrLf;
		            OutStream.write(content.getBytes());
            		sleep(12500);
		            content = "";
        		}
        		else if(line.contains("@LOGO@")) {
        			if(conn == 0) {
				        bmpLogo = BitmapFactory.decodeFile(pathlogo + "/Images/logo" + line.replace("@LOGO@", "") + ".jpg");
	        			if(bmpLogo != null) {
	        				// The logo is stretched to 850 x 150 pixels before conversion, so its
	        				// EG command is 107 bytes wide.
	        				tmpcpcl = ExtractGraphicsDataForCPCL(getResizedBitmap(bmpLogo, 850, 150), 0, 0);
	        				if(tmpcpcl != "")
	        					content += "! UTILITIES" + CrLf + 
											"IN-MILLIMETERS" + CrLf +
											"SETFF 0 0" + CrLf + 
											"PAGE-WIDTH 832" + CrLf +
											"FORM" + CrLf + 
											"PRINT" + CrLf +
	        								tmpcpcl +
						    	            "FORM" + CrLf + 
											"PRINT" + CrLf;
	        			}
        			}
        			else if(conn == 3) {
        				bmpLogo = BitmapFactory.decodeFile(pathlogo + "/Images/logo" + line.replace("@LOGO@", "") + ".jpg");
        				if(bmpLogo != null) {
        					// Each ESC/POS image is framed by ESC_Init and line feeds and rendered
        					// for a width of 576.
        					byte[] bytescmd = PrintPicture.POS_PrintBMP (bmpLogo,576, 0);
        					OutStream.write(Command.ESC_Init);
        		    		OutStream.write(Command.LF);
        		    		OutStream.write(bytescmd);
        		    		OutStream.write(Command.LF);
        				}
        			}
        		}
        		else if(line.contains("@SIGN@")) {
        			if(conn == 0) {
			            bmpSign = BitmapFactory.decodeFile(pathapp + "/sign.jpg");
        				if(bmpSign != null) {
	        				// 425 pixels pad to 432, giving an EG width of 54 bytes over 75 rows.
	        				tmpcpcl = ExtractGraphicsDataForCPCL(getResizedBitmap(bmpSign, 425, 75), 0, 0);
	        				if(tmpcpcl != "")
	        					content += "! UTILITIES" + CrLf + 
											"IN-MILLIMETERS" + CrLf +
											"SETFF 10 0" + CrLf + 
											"PAGE-WIDTH 832" + CrLf +
											"FORM" + CrLf + 
											"PRINT" + CrLf +
	        								tmpcpcl +
						    	            "FORM" + CrLf + 
											"PRINT" + CrLf;
        				}
        			}
        			else if(conn == 3) {
        				bmpSign = BitmapFactory.decodeFile(pathapp + "/sign.jpg");
        				if(bmpSign != null) {
	        				byte[] bytesprn = PrintPicture.POS_PrintBMP (bmpSign,576, 0);
        					OutStream.write(Command.ESC_Init);
        		    		OutStream.write(Command.LF);
        		    		OutStream.write(bytesprn);
        		    		OutStream.write(Command.LF);
        				}
        			}
        		}
        		else {
        			content += line + CrLf;
        		}
        	}
			inputStream.close();
		} catch (IOException e) {
			error = true;
		}
		
		return error;
	}

	
	private boolean connectMT31() {
		boolean ok = false;
		
		try {			
			// PortOpenBT returning 0 means open; any exception counts as failure.
			ok = PrinterHelper.PortOpenBT(macadd) == 0;
		}
		catch (Exception e) {
		}
				
		return ok;
	}

	private void disconnectMT31() {
		try {			
			PrinterHelper.PortClose();
		}
		catch (Exception e) {
		}
	}
	
	
	/**
	 * Prints printer.pdf instead of printer.txt. Each page is rendered into a white ARGB bitmap
	 * twice the page size, then sent as one image whose area height is the bitmap height. A page
	 * of 300 x 400 points gives a 600 x 800 bitmap. Any exception, a missing file included,
	 * returns true.
	 */
	private boolean sendPrnContentMT31() {
		boolean error = false;
		
		try {
			// create a new renderer
			PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(new File(pathapp + "/printer.pdf"), ParcelFileDescriptor.MODE_READ_ONLY));

			Bitmap bitmap;
			final int pageCount = renderer.getPageCount();
			for (int i = 0; i < pageCount; i++) {
			    PdfRenderer.Page page = renderer.openPage(i);

			    // Create a bitmap and canvas to which the pdf content will be written
			    bitmap = Bitmap.createBitmap(page.getWidth() * 2, page.getHeight() * 2, Bitmap.Config.ARGB_8888);
			    Canvas canvas = new Canvas(bitmap);
			    
			    // Set white color for the canvas background
			    canvas.drawColor(Color.WHITE);            

			    canvas.drawBitmap(bitmap, 0, 0, null);                                   

	            // render the page content onto the bitmap
				page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);

	            // close the page
			    page.close();
				
		        PrinterHelper.printAreaSize("0","600","600",""+bitmap.getHeight(),"1");
		        PrinterHelper.Expanded("0", "0", bitmap, 0); //Print Picture
		        PrinterHelper.Print(); 
        		// 12500 ms pause after each page.
        		sleep(12500);
			}

			// close the renderer
			renderer.close();
		} catch (Exception e) {
			error = true;
		}
		
		return error;
	}
	

	/**
	 * Interruption is ignored, and the sleep just ends early.
	 */
	private void sleep(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch(InterruptedException ie) {
        }
	}

	/**
	 * Scales each axis on its own, so the aspect ratio is not kept: 1700 x 300 to 850 x 150 uses
	 * 0.5 and 0.5, while 1000 x 300 uses 0.85 and 0.5. The input bitmap is recycled, so callers
	 * must not use it afterwards.
	 */
	private Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
		bm.recycle();
		
		return resizedBitmap;
	}
	
	/**
	 * Builds one CPCL label holding an EG command: a header with the bitmap density and height,
	 * then each row as hex bytes with the leftmost pixel in the top bit. Any exception returns an
	 * empty string.
	 */
	private String ExtractGraphicsDataForCPCL(Bitmap bmp, int XPos, int YPos) {
		try {
			int Threshold = 128;
			
			int row;
			int colorPixel; // Current color pixel
			int R,G,B;
			int darkness;
			int baRowBytes;
			int iBitMask;
			int iCurrentByte; // Output holder for one byte of printer's memory
			
			// CPCL 'Binary Graphics' commands must use 8 image pixels per byte
			// CPCL expects 1's (black pixels) and 0's (white pixels)
			//
			// Pixels whose darkness reaches the threshold become binary 1's,
			// lighter pixels become 0.
			
			// Bytes needed to transmit a row of bitmap data must be divisible by 8
			if ((8 - (bmp.getWidth() % 8)) == 8) {
				// baRowBytes counts pixels, not bytes: width 850 rounds up to 856 and the EG
				// command gets 856 / 8 = 107 bytes per row, while width 432 stays 432.
				baRowBytes = (bmp.getWidth());
			}
			else {
				baRowBytes = (8 - (bmp.getWidth() % 8)) + (bmp.getWidth());
			}			
			
			String HexaDecimalnumbers = "";  

			// Set the CPCL commands for bitmap to be targeted in position
			// XPos and YPos. Also set width, height and density of the bitmap.
			HexaDecimalnumbers =
				"! 0 " + Integer.toString(bmp.getDensity()) +
				" " + Integer.toString(bmp.getDensity()) + 
				" " + Integer.toString(bmp.getHeight()) +
				" 1" + CrLf +
				"EG " +
				Integer.toString(baRowBytes / 8)+ 
				" " + Integer.toString(bmp.getHeight()) +
				" " + Integer.toString(XPos) +
				" " + Integer.toString(YPos) +
				" ";
        	
			// This loop builds the string of values for the CPCL language
			// 'Binary Graphics' command
			for(row = 0; row < bmp.getHeight(); row++) {
				iCurrentByte = 0;
				iBitMask = 128;
        		
				// Padding pixels beyond the bitmap width stay white
				for(int k = 0; k < baRowBytes; k++) {
					if(k < bmp.getWidth()) {
						colorPixel = bmp.getPixel(k, row);
						R = Color.red(colorPixel);
						B = Color.blue(colorPixel);
						G = Color.green(colorPixel);
						// Darkness is 255 minus the channel average: 50,50,50 gives 205 and prints
						// black, while 200,200,200 gives 55 and stays white; alpha is ignored.
						darkness = 255 - (R + G + B) / 3;
					} else {
						darkness = 0;
					}

					if (darkness >= Threshold) {
						iCurrentByte = iBitMask | iCurrentByte;
					}
					iBitMask >>= 1;
					if(iBitMask == 0)
					{
						// A byte of 0x0A yields "a", padded to "0a" and uppercased at the end to
						// "0A", so every byte takes two hex digits.
						HexaDecimalnumbers += LeftPad(Integer.toHexString(iCurrentByte));
						// Clear the value for this byte of printer's memory
						// for next set of 8 bits
						iCurrentByte = 0;
						iBitMask = 128;
					}
				}
			}
			return HexaDecimalnumbers.toUpperCase() + CrLf;
        } catch(Exception e) {
        	return "";
        }
	}

	private String LeftPad(String num)
	{
		return (num.length() == 1 ? "0" + num : num);
	}
}
