/*
 * Fixed-point maths with 12 fraction bits, so 4096 stands for 1.0, plus a random source. init
 * fills a 4096-entry sine table from a two-bytes-per-sample asset, high byte first, and fx_sin and
 * fx_cos read only that table, so init must run before either is used. The trigonometric functions
 * take and return angles as fixed-point radians.
 */
package com.jalvalia.Rps05;

import java.io.InputStream;
import java.util.Random;

public class CMath {
	public void init(){
		try
		{
			InputStream is = CUtil.m_pAm.open("sin.dat");
			for (int i = 0; i < 4096; i++){
				// Each sample is two reads, high byte then low byte.
				CMath.sinTable[i] =is.read()<<8 | is.read();
			}
			is.close();
		}
		catch (Exception e) {
			// On failure the table is left as it stood, and the sine functions read from it
			// anyway.
			System.out.println("[ERR]CMath.init:" + e);
		}
	}

	public static int sign(int a) { return ((a) == 0 ? 0 : (a) < 0 ? -1 : 1); }
	public final static int FX32_SHIFT = 12;		//!< 固定小数点シフト量
	public final static int FX32_ONE = (1<<FX32_SHIFT);		//!< 固定小数点１
	public final static int FX32_HALF = (FX32_ONE/2);				//!< 固定小数点２分の１
	public final static int FX32_QUARTER = (FX32_ONE/4);				//!< 固定小数点４分の１
	public final static int FX32_TWO = (FX32_ONE*2);				//!< 固定小数点２
	public final static int FX32_2PI = 25736;					//!< 固定小数点２π
	public final static int FX32_1_2PI = 652;    //!< 固定小数点２π分の１
	public final static int FX32_2_PI = 2607;    //!< 固定小数点π分の２
	public final static int fx2PI =FX32_2PI;
	public final static int fxPI =12868;

	public static int MATH_CLAMP(int x, int min, int max) {
			if (x < min) return min;
			return (x > max ? max : x);
	}

	public static int fx2i(int f) { return ((f)>>FX32_SHIFT); };
	public static int i2fx(int i) { return ((i)<<FX32_SHIFT); };
	/**
	 * Widening to long keeps the full product before the shift. For example, 2048*2048 gives
	 * 4194304, and shifting by 12 gives 1024, that is 0.5*0.5 = 0.25.
	 */
	public static int fx_mul(int a,int b) {return (int)(((long)a*b)>>FX32_SHIFT);};
	public static int fx_div(int a,int b) {return (int)((((long)a)<<(FX32_SHIFT))/(b));};
	/**
	 * Scaling by FX32_2_PI turns an angle into units where 4096 is a quarter turn. Bit 4096 picks
	 * the mirrored index for odd quarters, bit 8192 negates the second half, and samples are
	 * shifted down 3. For example, fxPI gives 12868*2607>>12 = 8190, which mirrors to index 1, so
	 * the result is near zero.
	 */
	public static int fx_sin(int theta)
	{
		long ff=theta;
		while(ff<0) { ff+=fx2PI; }
		ff = fx_mul((int)ff,FX32_2_PI);
		int v;
		if((ff&4096)>0)
		{
			v = sinTable[ 4095-(((int)ff)&4095) ]>>3;
		}
		else {
			v = sinTable[ (((int)ff)&4095) ]>>3;
		}
		if((ff&8192)>0)
			v = -v;
		return v;
	}
	static public int fx_cos(int theta)
	{
		long ff=theta;
		while(ff<0) { ff+=fx2PI; }
		// The added 4096 is a quarter turn, so this reads the sine table a quarter turn ahead.
		ff = fx_mul((int)ff,FX32_2_PI)+4096;
		int v;
		if((ff&4096)>0)
		{
			v = sinTable[ 4095-(((int)ff)&4095) ]>>3;
		}
		else {
			v = sinTable[ (((int)ff)&4095) ]>>3;
		}
		if((ff&8192)>0)
			v=-v;
		return v;

	}

	/**
	 * When y is 0, it gives 0 for positive x and -fxPI otherwise, including when x is 0. Otherwise
	 * a negative y negates the result.
	 */
	public static int fx_atan2(int y,int x)
	{
		int r = 0,r2;

		if (y != 0)
		{
			r2 = Math.abs( y );
			if (x >= 0) {
				r2=fx_div(x-r2,x+r2);
				r=fx_mul(r2,r2);
				r=fx_mul(r,r2);
				r=fx_mul(804,r)-fx_mul(4021,r2)+3217;
			}
			else {
				r2=fx_div(x+r2,r2-x);
				r=fx_mul(r2,r2);
				r=fx_mul(r,r2);
				r=fx_mul(804,r)-fx_mul(4021,r2)+9651;
			}
			if (y < 0) 	r = -r;
		}
		else {
			if (x > 0) 		r = 0;
			else 					r = -fxPI;
		}
		return r;
	}
	public static int fx_ease(int f)
	{
	   // Computes f*f*(3-2f). For example, f=2048 gives 1024*(12288-4096)>>12 = 2048, so 0, 0.5
	   // and 1 map to themselves.
	   return fx_mul( fx_mul(f,f), FX32_TWO+FX32_ONE-fx_mul(FX32_TWO,f) );
	}
	public static int fx_sqrt(int a)
	{
		return (int)Math.sqrt(a);
	}

	public static int[] v2x_normalize(int vx, int vy)
	{
		int[] ret=new int[	2];
		// The sum of squares is unshifted, so the root comes back in the same fixed-point units as
		// vx and vy. A zero length leaves l at 0 and returns (0,0).
		int l = fx_sqrt(vx*vx+vy*vy);
		if(l>0){
			l=fx_div(FX32_ONE,l);
		}
		ret[0] = fx_mul(vx, l);
		ret[1] = fx_mul(vy, l);
		return ret;
	}
	public static int v2x_length(int vx, int vy){
		return fx_sqrt((vx*vx)+(vy*vy));
	}

	private static int sinTable[]=new int[4096];
	
	private static Random random = new Random();
	public static int MT_rand() {
		// Masking the sign bit keeps the result non-negative.
		return random.nextInt() & 0x7fffffff;
	}

}
