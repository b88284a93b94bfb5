/*
 * Turns a numeric model or product id into the matching printer object, bound to an open
 * connection. openPrinter walks a fixed chain of id arrays published by each printer class and
 * tests each one with containsModel. It builds the first class whose array holds the id, passes
 * the same id and connection to its constructor and logs its name. An unknown id, or any Exception
 * raised while building, yields null rather than a thrown error, so callers must check the result.
 */
package it.custom.printer.api.android.models;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.CustomPrinter;
import it.custom.printer.api.android.connection.PrinterConnection;
import it.custom.printer.api.android.log.Logger;

public class PrinterFactory {

	public static CustomPrinter openPrinter(int rawModel, PrinterConnection connection) throws CustomException {
		// Stays null unless a branch both matches and finishes its constructor.
		CustomPrinter printer = null;
		try {
			// Branches are tried top to bottom and the first match wins. If two classes list the
			// same id, the earlier branch takes it, so moving a branch can change which class a
			// given id opens.
			if(containsModel(rawModel, My3Model.modelCode))
			{	
				// Every match passes rawModel on unchanged, so the built object gets the exact id
				// that selected it, even when its class accepts several ids.
				printer = new My3Model(rawModel, connection);
				Logger.info(printer.getPrinterName());
			}
			else if(containsModel(rawModel, MyPrinterModel.modelCode))
			{	
				printer = new MyPrinterModel(rawModel, connection);
	        	Logger.info(printer.getPrinterName());
			}
			else if(containsModel(rawModel, KubeModel.modelCode))
			{	
				printer = new KubeModel(rawModel, connection);
	        	Logger.info(printer.getPrinterName());
			}
			else if(containsModel(rawModel, CustomVKP80.productIds))
			{	
				printer = new CustomVKP80(rawModel, connection);
	        	Logger.info(printer.getPrinterName());
			}
			else if(containsModel(rawModel, CustomTG2460H.productIds))
			{	
				printer = new CustomTG2460H(rawModel, connection);
	        	Logger.info(printer.getPrinterName());
			}
			else if(containsModel(rawModel, CustomTG2480H.productIds))
			{	
				printer = new CustomTG2480H(rawModel, connection);
	        	Logger.info(printer.getPrinterName());
			}
			else if(containsModel(rawModel, CustomTL60.productIds))
			{	
				printer = new CustomTL60(rawModel, connection);
	        	Logger.info(printer.getPrinterName());
			}
			else if(containsModel(rawModel, CustomTL80.productIds))
			{	
				printer = new CustomTL80(rawModel, connection);
	        	Logger.info(printer.getPrinterName());
			}
			else if(containsModel(rawModel, Kpm216hiiEth300Model.modelCode))
			{	
				printer = new Kpm216hiiEth300Model(rawModel, connection);
	        	Logger.info(printer.getPrinterName());
			}
			else if(containsModel(rawModel, Kpm216hiiEth200Model.modelCode))
			{	
				printer = new Kpm216hiiEth200Model(rawModel, connection);
	        	Logger.info(printer.getPrinterName());
			}
			else if(containsModel(rawModel, Kpm216h200Model.modelCode))
			{	
				printer = new Kpm216h200Model(rawModel, connection);
	        	Logger.info(printer.getPrinterName());
			}
			else if(containsModel(rawModel, Kpm216h300Model.modelCode))
			{	
				printer = new Kpm216h300Model(rawModel, connection);
	        	Logger.info(printer.getPrinterName());
			}
			else if(containsModel(rawModel, Q1Q3Model.modelCode))
			{	
				printer = new Q1Q3Model(rawModel, connection);
	        	Logger.info(printer.getPrinterName());
			}
			else if(containsModel(rawModel, K3Printer.productId))
			{	
				printer = new K3Printer(rawModel, connection);
	        	Logger.info(printer.getPrinterName());
			}
			else if(containsModel(rawModel, Vkp80IIIPrinter.modelIds))
			{	
				// Vkp80IIIPrinter lists only the id 517, so openPrinter(517, connection) reaches
				// this branch unless an earlier array also lists 517.
				printer = new Vkp80IIIPrinter(rawModel, connection);
	        	Logger.info(printer.getPrinterName());
			}
			else if(containsModel(rawModel, CustomSPrint.productIds))
			{	
				printer = new CustomSPrint(rawModel, connection);
	        	Logger.info(printer.getPrinterName());
			}
			else if(containsModel(rawModel, Kpm302Printer.productId))
			{	
				printer = new Kpm302Printer(rawModel, connection);
	        	Logger.info(printer.getPrinterName());
			}
			else if(containsModel(rawModel, Kpm180Printer.productId))
			{	
				printer = new Kpm180Printer(rawModel, connection);
	        	Logger.info(printer.getPrinterName());
			}
			else if(containsModel(rawModel, CustomVK80.productIds))
			{	
				printer = new CustomVK80(rawModel, connection);
	        	Logger.info(printer.getPrinterName());
			}		
			else if(containsModel(rawModel, Kpm150Printer.productId))
			{	
				printer = new Kpm150Printer(rawModel, connection);
	        	Logger.info(printer.getPrinterName());
			}		
			else if(containsModel(rawModel, EcrTouchPrinter.productId))
			{	
				printer = new EcrTouchPrinter(rawModel, connection);
	        	Logger.info(printer.getPrinterName());
			}
			else if(containsModel(rawModel, Plus2Model.modelCode))
			{	
				printer = new Plus2Model(rawModel, connection);
	        	Logger.info(printer.getPrinterName());
			}
			else if(containsModel(rawModel, Plus4Model.modelCode))
			{	
				printer = new Plus4Model(rawModel, connection);
	        	Logger.info(printer.getPrinterName());
			}
			else if(containsModel(rawModel, CustomTG02H.productIds))
			{	
				printer = new CustomTG02H(rawModel,connection);
	        	Logger.info(printer.getPrinterName());
			}
			else if(containsModel(rawModel, CustomDOnePrinter.productId))
			{	
				printer = new CustomDOnePrinter(rawModel, connection);
	        	Logger.info(printer.getPrinterName());
			}
			else if(containsModel(rawModel, CustomTL60EJ.productIds))
			{	
				printer = new CustomTL60EJ(rawModel, connection);
	        	Logger.info(printer.getPrinterName());
			}
			else if(containsModel(rawModel, KubeScannerModel.modelCode))
			{	
				printer = new KubeScannerModel(rawModel, connection);
	        	Logger.info(printer.getPrinterName());
			}
			else if(containsModel(rawModel, CustomTPTCM60III.productIds))
			{	
				printer = new CustomTPTCM60III(rawModel, connection);
	        	Logger.info(printer.getPrinterName());
			}
			else if(containsModel(rawModel, CustomTPTCM112III.productIds))
			{	
				printer = new CustomTPTCM112III(rawModel, connection);
	        	Logger.info(printer.getPrinterName());
			}
			else if(containsModel(rawModel, K80Printer.productId))
			{	
				printer = new K80Printer(rawModel, connection);
	        	Logger.info(printer.getPrinterName());
			}
			else if(containsModel(rawModel, FusionPrinter.productId))
			{	
				printer = new FusionPrinter(rawModel, connection);
	        	Logger.info(printer.getPrinterName());
			}
			else if(containsModel(rawModel, Km216hcPrinter.productId))
			{	
				printer = new Km216hcPrinter(rawModel, connection);
	        	Logger.info(printer.getPrinterName());
			}
			else if(containsModel(rawModel, Km216hc300Model.modelCode))
			{	
				printer = new Km216hc300Model(rawModel, connection);
	        	Logger.info(printer.getPrinterName());
			}
			else if(containsModel(rawModel, GlpFlexPrinter.productId))
			{	
				printer = new GlpFlexPrinter(rawModel, connection);
	        	Logger.info(printer.getPrinterName());
			}
			else if(containsModel(rawModel, CustomVK80300dpi.productIds))
			{	
				// This is the last recognised case; any id not listed in the arrays above falls
				// through to the else branch.
				printer = new CustomVK80300dpi(rawModel, connection);
	        	Logger.info(printer.getPrinterName());
			}
			else
			{
				// Nothing is built here, so openPrinter returns null with only this info-level log
				// line to show why.
				Logger.info("Printer not Recognized or Supported");
			}
		} 
		catch (Exception e) 
		{
			// Any Exception from a constructor, from getPrinterName or from containsModel ends up
			// here. Only its message is logged, and the exception itself is dropped.
			Logger.error("Open Device Error: " + e.getMessage());
			// Discards a printer whose constructor succeeded but whose later name lookup failed,
			// so a partly set-up object is not returned.
			printer = null;
		}
		// Null means either unrecognised or failed, and callers cannot tell the two apart from the
		// return value alone.
		return printer;
	}
	
    /**
     * Linear scan that compares each entry with element and returns true at the first equal entry.
     * It returns false for an empty array or when nothing matches. Duplicates in the array change
     * nothing, and a null array throws NullPointerException. Example: containsModel(517, new
     * int[]{517}) is true, and containsModel(5, new int[]{}) is false.
     */
    static boolean containsModel(int element, int[] array) {
        for (int i = 0; i < array.length; i ++) {
            if (array[i] == element) {
                return true;
            }
        }
        return false;
    }
}
