/*
 * Computes a direct discrete Fourier transform of the first size samples of x in O(size²) steps,
 * storing the cosine sums in real and the negated sine sums in y. It then fills and returns power
 * with each squared magnitude times 2/size², with bin 0 halved.
 */
package com.zenretix.NSBUnityAndroidPlugin;

public class fft{
	
	public double[] FFT(double[] x, double[] real,double[] y,int size,double[] power){
	
		double yy = 0.0;
				
		int i = 0;
		int k = 0;
					
		double[] sobx = new double[size];
		double[] soby = new double[size];
		double[] fx = new double[size];
		double[] genlik = new double[size];
				
		for(k=0;k < size;k++){	
			
			real[k] = 0.0;
			y[k] = 0.0;
						
			for(i=0;i < (size);i++){
				fx[i] = ((2.0 * Math.PI) * i * k) / size;
					
				sobx[i] = x[i] * Math.cos(fx[i]);
				soby[i] = x[i] * Math.sin(fx[i])*(-1.0);
						
				real[k] = real[k] + sobx[i];
				y[k] = y[k] + soby[i];
			}			
			genlik[k] = Math.sqrt(Math.pow((real[k]), 2) + Math.pow(y[k], 2));
					
		}
		yy = ((2.0 / (size * size)));
		
		for(k=0;k < size;k++){
			power[k] = Math.pow(genlik[k], 2)*yy;
		}
		power[0] = power[0]/2.0;
	
		
		return power;
	}

}
