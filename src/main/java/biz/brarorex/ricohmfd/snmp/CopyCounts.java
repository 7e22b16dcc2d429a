/*
 * Holds four device page counters in which -1 means the value is unknown, and calcDifference
 * subtracts two such snapshots field by field. A field of the difference is -1 if either side is
 * unknown or if the counter went down.
 */
package biz.brarorex.ricohmfd.snmp;

import biz.brarorex.extdevice.client.ToStringBuilder;

import java.io.Serializable;

public class CopyCounts implements Serializable
{
	private static final long serialVersionUID = 1L;

	public int color; // color mode
	public int grayScale; // Grayscale counter
	public int duplex; // Double Side
	public int largePaper; // Large size count
	
	/**
	 * Either the grayScale or the color count needs to be valid
	 */
	public boolean hasValidPageCounts()
	{
		// True as long as at least one of the two counts is known, even when duplex and
		// large-paper are still -1.
		return (grayScale >= 0) || (color >= 0);
	}
	public CopyCounts()
	{
		// Every counter starts as unknown, so fields that are never assigned still read as -1.
		clear();
	}
	public void clear()
	{
		color = -1;
		grayScale = -1;
		duplex = -1;
		largePaper = -1;
	}
	public static CopyCounts calcDifference(CopyCounts after, CopyCounts before)
	{
		CopyCounts result = new CopyCounts();
		result.color = subtract(after.color, before.color);
		result.grayScale = subtract(after.grayScale, before.grayScale);
		result.duplex = subtract(after.duplex, before.duplex);
		result.largePaper = subtract(after.largePaper, before.largePaper);
		return result;
	}
	private static int subtract(int a, int b)
	{
		// Example: after 120 and before 100 gives 20, but after 5 and before 10 gives -1, as does
		// any -1 input.
		if ((a >= 0) && (b >= 0) && (a >= b))
		{
			return a - b;
		}
		else
		{
			return -1;
		}
	}
	@Override
	public String toString()
	{
		return new ToStringBuilder("SNMPCopyCounts")
		.append("color", color)
		.append("grayscale", grayScale)
		.append("duplex", duplex)
		.append("duplex", duplex)
		.append("large-paper", largePaper)
		.toString();
	}
}
