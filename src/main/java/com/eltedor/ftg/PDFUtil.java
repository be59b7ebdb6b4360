package com.eltedor.ftg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.zip.DeflaterOutputStream;

/**
 * Page sizes for the PDF preview, and the writing of a previewed page into a one-page PDF file:
 * the view is drawn onto a page-sized bitmap that goes into the file as a compressed RGB image.
 */
public class PDFUtil
{
	public enum PdfPageSize
	{
		PDF_PAGE_SIZE_LETTER
	}
	
	public enum PdfPageOrientation
	{
		PDF_PAGE_ORIENTATION_PORTRAIT,
		PDF_PAGE_ORIENTATION_LANDSCAPE
	}
	
	// Page size in points (1/72 inch)
	public static class PdfRect
	{
		public int Width;
		public int Height;
		
		PdfRect(int nWidth, int nHeight)
		{
			Width = nWidth;
			Height = nHeight;
		}
	}
	
	public PdfRect calculatePageSize(PdfPageSize pageSize, PdfPageOrientation pageOrientation)
	{
		// US Letter is 8.5 x 11 inches
		PdfRect rect = new PdfRect(612, 792);
		if (pageOrientation == PdfPageOrientation.PDF_PAGE_ORIENTATION_LANDSCAPE)
		{
			rect = new PdfRect(rect.Height, rect.Width);
		}
		return rect;
	}
	
	/**
	 * Draws the view, scaled to the page width, onto a white page of the given size and writes
	 * it as a PDF file. Returns false when anything fails.
	 */
	public boolean writePdfFile(View view, PdfRect pageRect, File filePdf)
	{
		boolean bReturn = false;
		
		try
		{
			Bitmap bitmap = Bitmap.createBitmap(pageRect.Width, pageRect.Height, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.WHITE);
			Canvas canvas = new Canvas(bitmap);
			float fScale = (float) pageRect.Width / Math.max(1, view.getWidth());
			canvas.scale(fScale, fScale);
			view.draw(canvas);
			
			// the page image: 8 bits for each of red, green and blue, deflated
			int[] arrayPixels = new int[pageRect.Width * pageRect.Height];
			bitmap.getPixels(arrayPixels, 0, pageRect.Width, 0, 0, pageRect.Width, pageRect.Height);
			ByteArrayOutputStream bosImage = new ByteArrayOutputStream();
			DeflaterOutputStream dos = new DeflaterOutputStream(bosImage);
			for (int nPixel : arrayPixels)
			{
				dos.write(Color.red(nPixel));
				dos.write(Color.green(nPixel));
				dos.write(Color.blue(nPixel));
			}
			dos.close();
			byte[] byImage = bosImage.toByteArray();
			String strContent = "q " + pageRect.Width + " 0 0 " + pageRect.Height + " 0 0 cm /Im0 Do Q";
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ArrayList<Integer> alOffsets = new ArrayList<Integer>();
			writeText(bos, "%PDF-1.4\n");
			writeObject(bos, alOffsets, "<< /Type /Catalog /Pages 2 0 R >>");
			writeObject(bos, alOffsets, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
			writeObject(bos, alOffsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + pageRect.Width + " " + pageRect.Height
					+ "] /Resources << /XObject << /Im0 4 0 R >> >> /Contents 5 0 R >>");
			alOffsets.add(bos.size());
			writeText(bos, "4 0 obj\n<< /Type /XObject /Subtype /Image /Width " + pageRect.Width + " /Height " + pageRect.Height
					+ " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + byImage.length + " >>\nstream\n");
			bos.write(byImage);
			writeText(bos, "\nendstream\nendobj\n");
			writeObject(bos, alOffsets, "<< /Length " + strContent.length() + " >>\nstream\n" + strContent + "\nendstream");
			
			int nXref = bos.size();
			StringBuilder sb = new StringBuilder("xref\n0 " + (alOffsets.size() + 1) + "\n0000000000 65535 f \n");
			for (int nOffset : alOffsets)
			{
				sb.append(String.format("%010d 00000 n \n", nOffset));
			}
			sb.append("trailer\n<< /Size " + (alOffsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + nXref + "\n%%EOF\n");
			writeText(bos, sb.toString());
			
			bReturn = FileUtil.saveDataIntoFile(filePdf.getPath(), bos.toByteArray());
		}
		catch (Exception e)
		{
		}
		
		return bReturn;
	}
	
	// objects are numbered in the order they are written, from 1
	private void writeObject(ByteArrayOutputStream bos, ArrayList<Integer> alOffsets, String strBody) throws Exception
	{
		alOffsets.add(bos.size());
		writeText(bos, alOffsets.size() + " 0 obj\n" + strBody + "\nendobj\n");
	}
	
	private void writeText(ByteArrayOutputStream bos, String strText) throws Exception
	{
		bos.write(strText.getBytes("US-ASCII"));
	}
}
