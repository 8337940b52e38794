package com.belretec.iscl;

import java.awt.image.RGBImageFilter;

// This does some color averaging, basically it turns images to grayscale
public class GrayscaleImageFilter extends RGBImageFilter {

/******************************************************************************/
	public GrayscaleImageFilter() {
		// filterRGB ignores x and y, so palette entries can be filtered in place of every pixel.
		canFilterIndexColorModel = true;
	}

/******************************************************************************/
	public int filterRGB(int x, int y, int rgb) {
		// Arithmetic shift: a set high alpha bit comes out negative here, and a << 24 below
		// restores the same byte.
		int a = (rgb & 0xff000000) >> 24;
		int r = (rgb & 0x00ff0000) >> 16;
		int g = (rgb & 0x0000ff00) >> 8;
		int b = (rgb & 0x000000ff);

		if (a == 0xff)
			return rgb;

		// Average the values using a weighted average
		int gray = ((int) (r * 0.30 + g * 0.59 + b * 0.11)) & 0xFF;
		// Uses 30/59/11 weights. For example, r=200, g=100, b=50 gives 60+59+5.5, which truncates
		// to 124 in all three channels.
		return 0 + (a << 24) + (gray << 16) + (gray << 8) + gray;


	}

}
