/*
 * Serializable set of print-font attributes: size expansion, justification, font A or B, character
 * set, italic, emphasis and underline. Numeric setters reject values outside their constant range
 * with CustomException(2L) and leave the field unchanged, while the boolean setters accept any
 * value. A character set can be chosen by an index up to MAX_CHARSET or by a Java charset name.
 * Choosing by name sets the index to -1 so that readers know the name applies instead.
 */
package it.custom.printer.api.android;

import java.io.Serializable;
import java.nio.charset.Charset;

public class PrinterFont implements Serializable
{
	private static final long serialVersionUID = 1;			 
	//attributi del font di stampa
	private int		charWidth				= 0;					// espansione orizzontale dei caratteri
	private int		charHeight				= 0;					// espansione verticale dei caratteri
	private int		justification 			= 0; 					// giustificazione del testo
	private int		charFontType 			= 0;					// font A oppure B
	private int 	internationalCharSet	= 0;					// set di caratteri
	private boolean	italic					= false;
	private boolean	emphasized				= false;
	private boolean	underline				= false;
	private String	internationalCharSetString			 = null;
	/**
	 * Highest accepted charset index, equal to FONT_CS_GREEK (5).
	 */
	private static final int MAX_CHARSET 	 = 5;	          
			  
	//costanti per il setting dei parametri del font 
	  
	//espansione orizzontale dei caratteri
	public static final int FONT_SIZE_X1 = 0x00;
	public static final int FONT_SIZE_X2 = 0x01;
	public static final int FONT_SIZE_X3 = 0x02;
	public static final int FONT_SIZE_X4 = 0x03;
	public static final int FONT_SIZE_X5 = 0x04;
	public static final int FONT_SIZE_X6 = 0x05;
	public static final int FONT_SIZE_X7 = 0x06;
	public static final int FONT_SIZE_X8 = 0x07;
	  
	//giustificazione del testo
	public static final int FONT_JUSTIFICATION_LEFT =	0x00;
	public static final int FONT_JUSTIFICATION_CENTER =0x01;
	public static final int FONT_JUSTIFICATION_RIGHT = 	0x02;
	  
	//tipo del font
	public static final int FONT_TYPE_A = 	0x00;
	public static final int FONT_TYPE_B = 	0x01; 
	  
	//set di caratteri associabile al campo da stampare
	public static final int FONT_CS_DEFAULT =	0x00;
	public static final int FONT_CS_RUSSIAN =	0x01;
	public static final int FONT_CS_TURKISH =	0x02;
	public static final int FONT_CS_EASTEEUROPE =	0x03;
	public static final int FONT_CS_ISRAELI =	0x04;
	public static final int FONT_CS_GREEK =		0x05;

		
	public PrinterFont()
	{
	}
	
	public int getCharWidth()
	{
		return charWidth;
	}
	
	public int getCharHeight()
	{
		return charHeight;
	}
	
	public int getJustification()
	{
		return justification;
	}
	
	/**
	 * Accepts 0 to 2, the three FONT_JUSTIFICATION codes.
	 */
	public void setJustification(int justification) throws CustomException
	{
		if (justification<0||justification>2)
		{
			throw new CustomException(2L);
		}
		
		this.justification=justification;
	}

	public int getCharFontType()
	{
		return charFontType;
	}
	
	/**
	 * Returns -1 after setInternationalCharSetString, meaning getInternationalCharSetString holds
	 * the set in use; otherwise it returns the index from 0 to 5.
	 */
	public int getInternationalCharSet()
	{
		if (internationalCharSet==-1)
		{
			//\todo decidere la conversione per il set di caratteri
			return -1;
		}
		else 
		{			
			return internationalCharSet;
		}		
	}
	
	public String getInternationalCharSetString()
	{
		return internationalCharSetString;
	}
	
	public boolean getItalic()
	{
		return italic;
	}
	
	public boolean getEmphasized()
	{
		return emphasized;
	}
	
	public boolean getUnderline()
	{
		return underline;
	}

	/**
	 * Range 0 to 7 covers FONT_SIZE_X1 to FONT_SIZE_X8, so 3 means four-fold width; setCharHeight
	 * applies the same range.
	 */
	public void setCharWidth(int nCWidth) throws CustomException
	{
		if (nCWidth<0||nCWidth>7)
		{
			throw new CustomException(2L);
		}
		
		this.charWidth=nCWidth;
	}
	
	public void setCharHeight(int nCHeight) throws CustomException
	{
		if (nCHeight<0||nCHeight>7)
		{
			throw new CustomException(2L);
		}
		
		this.charHeight=nCHeight;
	}
	
	public void setCharFontType(int nCharFontType) throws CustomException														
	{
		if (nCharFontType<0||nCharFontType>1)
		{
			throw new CustomException(2L);
		}
		
		this.charFontType=nCharFontType;
	}
	
	public void setInternationalCharSet(int nInternationalCharSet) throws CustomException											
	{
		// Range is 0 to MAX_CHARSET inclusive; a call here replaces the -1 left by the name setter
		// but keeps the stored name.
		if (nInternationalCharSet<0||nInternationalCharSet>MAX_CHARSET)
			//\todo decidere il controllo sul set di caratteri disponibili
		{
			throw new CustomException(2L);
		}
			
		this.internationalCharSet=nInternationalCharSet;
	}
	
	public void setInternationalCharSetString(String nInternationalCharSetString) throws CustomException
	{
		try
		{
			// Charset.forName throws for a null, illegal or unsupported name, and the catch turns
			// each such case into CustomException(2L), leaving both fields as they were.
			if (Charset.forName(nInternationalCharSetString)==null)
			{
				throw new CustomException(2L);
			}
		}
		catch(Exception e)
		{
			throw new CustomException(2L);
		}
	
		this.internationalCharSetString=nInternationalCharSetString;
		// -1 marks that the named charset takes over from the index.
		this.internationalCharSet=-1;
	}
	
	public void setItalic(boolean nItalic)	
	{
		this.italic=nItalic;
	}
	
	public void setEmphasized(boolean nEmphasized)
	{
		this.emphasized=nEmphasized;
	}
	
	public void setUnderline(boolean nUnderline) throws CustomException																   	
	{
		this.underline=nUnderline;
	}



}
