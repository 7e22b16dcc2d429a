/*
 * Serializable record of one copy job's color and grayscale page counts and whether it used duplex
 * or large paper; all fields are public and mutable.
 */
package biz.brarorex.ricohmfd.device.v2;

import biz.brarorex.extdevice.client.ToStringBuilder;

import java.io.Serializable;

/** Class used to store information about a job */
class CopyJobDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Large paper features */
    public boolean largePaper;

    /** Duplex features */
    public boolean duplex;

    /** Color copies */
    public int colorPages;

    /** Grayscale copies */
    public int grayscalePages;

    public CopyJobDetails(boolean largePaper, boolean duplex, int colorPages, int grayscalePages) {
        this.largePaper = largePaper;
        this.duplex = duplex;
        this.colorPages = colorPages;
        this.grayscalePages = grayscalePages;
    }

    /** Does this job contain copies? */
    public boolean hasCopies() {
        // True if either count is positive, so a job with 0 color and 0 grayscale pages, or with
        // negative counts, has no copies.
        return ((grayscalePages > 0) || (colorPages > 0));
    }

    public String toString() {
        // total-pages is computed rather than stored; for example, 3 color plus 2 grayscale pages
        // print as 5.
        return new ToStringBuilder("SNMPJobDetails")
            .append("total-pages", colorPages + grayscalePages)
            .append("color-pages", colorPages)
            .append("grayscale-pages", grayscalePages)
            .append("duplex", duplex)
            .append("large-paper", largePaper)
            .toString();
    }
}
