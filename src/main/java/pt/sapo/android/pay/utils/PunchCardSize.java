/*
 * Derives square card image and logo sizes from a width, with the logo 20 units smaller: width 100
 * gives 100 and 80. A non-positive width falls back to 305 and 63.
 */
package pt.sapo.android.pay.utils;

public class PunchCardSize {

	public int cardImageHeight;
	public int cardImageWidth;
	public int cardLogoHeight;
	public int cardLogoWidth;

	public PunchCardSize(int width) {
		if (width > 0) {
			this.cardImageHeight = width;
			this.cardImageWidth = width;
			this.cardLogoWidth = (int) (width - 20.0F);
			this.cardLogoHeight = (int) (width - 20.0F);
		} else {
			this.cardImageHeight = 305;
			this.cardImageWidth = 305;
			this.cardLogoWidth = 63;
			this.cardLogoHeight = 63;
		}
	}
}
