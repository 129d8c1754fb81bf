package ch.sytavia.intros_oev_radar.app.android.pt.provider.vvo;

import ch.sytavia.intros_oev_radar.app.android.pt.dto.GKPoint;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Point;

import javax.annotation.Nullable;

/**
 * Converts between Gauss-Krueger on the Bessel ellipsoid and WGS84 by way of Bessel geographic
 * degrees. Results outside longitude 5..16 and latitude 46..56 come back as null.
 */
public class GaussKrueger {

	@Nullable
	public static Point gk2wgs (double right, double up) {
		// GKPoint here carries Bessel longitude in right and latitude in up, not metres.
		GKPoint p = gk2pot(right,up);
		if (p == null) return null;
		return pot2wgs(p.getRight(), p.getUp());
	}

	@Nullable
	public static GKPoint wgs2gk (double lat, double lon) {
		GKPoint p = wgs2pot(lat,lon);
		if (p == null) return null;
		// Output is always in zone 4, whatever the input longitude.
		return pot2gk(p.getRight(), p.getUp());
	}

	@Nullable
	private static GKPoint gk2pot(double GKx, double GKy) {

		//Bessel ellipsoid parameters
		Double axis = 6377397.155;
		Double flat = 0.003342773154;
		Double pi = Math.PI;

		Double b = axis / (1.0 - flat);
		Double ee = (2.0 * flat - flat * flat) / ((1.0 - flat) * (1.0 - flat));
		Double ee2 = ee * ee;
		Double ee3 = ee2 * ee;
		Double ee4 = ee2 * ee2;

		// A0 is metres of meridian arc per degree. A2..A6 are in degrees and turn arc length into
		// footpoint latitude.
		Double A0 = b*pi/180* (1.0 -3.0*ee/4.0 +45.0*ee2/64.0 -175.0*ee3/256.0 +11025.0*ee4/16384.0);
		Double A2 = 180.0/pi *( 3.0*ee/8.0 -3.0*ee2/16.0 +213.0*ee3/2048.0 -255.0*ee4/4096.0);
		Double A4 = 180.0/pi *( 21.0*ee2/256.0 -21.0*ee3/256.0 +533.0*ee4/8192.0);
		Double A6 = 180.0/pi *( 151.0*ee3/6144.0 -453.0*ee4/12288.0);

		//Converting Gauss-Krueger coordinates into Bessel geographic coordinates
		Double SigPhi = GKy/A0;

		Double bf_Phi = SigPhi + A2*Math.sin( 2.0*SigPhi *pi/180 ) + A4*Math.sin( 4.0*SigPhi*pi/180 )
				+ A6*Math.sin( 6.0*SigPhi*pi/180 );

		Double be = bf_Phi*pi/180;
		Double teb = Math.tan(be);
		Double teb2 = teb*teb;
		Double teb4 = teb2*teb2;
		Double eta2 = ee*Math. cos(be)* Math.cos(be);
		Double N = b / Math.sqrt(1.0 + eta2);
		Double N2 = N*N;
		Double N4 = N2*N2;
		Double N6 = N4*N2;
		Double N3 = N2*N;
		Double N5 = N4*N;

		//Get meridian index number of Gauss-Krueger-system and ycor
		Integer jj = Double.valueOf(GKx/1000000.0).intValue();
		Double lambdaGK = jj*3.0; // reference meridian of the zone
		Double ycor = GKx -( (jj*1000000.0) +500000.0);
		Double yy = ycor*ycor;
		Double yy2 = yy*yy;
		Double yy3 = yy*ycor;
		Double yy5 = yy2*ycor;
		Double yy6 = yy3*yy3;

		Double latCoef2 = -teb*(1.0+eta2)/(2.0*N2);
		Double latCoef4 = teb*(5.0+3.0*teb2+6.0*eta2*(1.0-teb2)) /(24.0*N4);
		Double latCoef6 = -teb*(61.0+90.0*teb2+45.0*teb4) /(720.0*N6);
		Double lonCoef1 = 1.0/N/Math.cos(be);
		Double lonCoef3 = -(1.0+2.0*teb2+eta2)/(6.0*N3)/ Math.cos(be);
		Double lonCoef5 = (5.0+28.0*teb2+24.0*teb4)/(120.0*N5)/ Math.cos(be);

		//Calculating the latitude of Bessel coordinates in degrees
		Double LaBe = bf_Phi +180.0/pi*(latCoef2*yy + latCoef4*yy2 + latCoef6*yy6);
		//Calculating longitude in Bessel - Coordinates
		Double LoBe = lambdaGK +(180.0/pi*(lonCoef1*ycor + lonCoef3*yy3 + lonCoef5*yy5));

		// Coordinates off this window are rejected so that callers get null, not a distant point.
		if ((LoBe<5) || (LoBe>16) || (LaBe<46) || (LaBe>56)) {
			return null;
		}

		return new GKPoint(LoBe, LaBe);
	}

	private static Point pot2wgs(Double lambdaBessel, Double LaBe) {

		//Transformation of bessel coordinates to WGS84-System
		// Bessel semi-major axis, flattening of Bessel and of WGS84
		Double axisBessel = 6377397.155;
		Double flatBessel = 0.00334277318;
		Double flatWgsAxis = 0.00335281066;

		// Datum shift from Bessel to WGS84
		Double dyDTM = 16.0;
		Double dzDTM = 393.0;
		Double dxDTM = 587.0;

		// squared eccentricities of the bessel and wgs ellipsoids
		Double eeBessel = flatBessel *2.0-flatBessel*flatBessel;
		Double eeWgs = flatWgsAxis *2.0-flatWgsAxis*flatWgsAxis;

		Double pi = Math.PI;
		// Bessel
		Double LoBe = lambdaBessel;
		Double heBe = 0.0;

		Double LoBeG = LoBe * (pi/180); // in radians
		Double LaBeG = LaBe * (pi/180); // in radians
		//Auxilar calculations
		//calculate N
		Double N = axisBessel / Math.sqrt(1.0 -eeBessel * Math.sin(LaBeG)* Math.sin(LaBeG) );

		// Calculating cartesian coordinates
		Double x0 = (N+heBe) * Math.cos(LaBeG) * Math.cos(LoBeG);
		Double y0 = (N+heBe) * Math.cos(LaBeG) * Math.sin(LoBeG);
		Double z0 = ((1.0-eeBessel)*N+heBe)* Math.sin(LaBeG);

		//Transfer: Translation of Origin (x0,y0,z0) in (x87,y87,z87)
		Double x87 = x0+dxDTM;
		Double y87 = y0+dyDTM;
		Double z87= z0+dzDTM;

		Double pp = Math.sqrt(x87*x87+y87*y87);

		// Latitude is computed in one step from pp, with no iteration.
		Double LaWGS84 = 180.0/pi* Math.atan(z87/pp/(1.0-eeWgs));
		Double LoWGS84 = 0.0;

		// For the accepted longitudes x87 is positive, so only the first branch applies. The
		// others adjust atan to the quadrant.
		if (x87 > 0.0) {
			LoWGS84 = 180.0/pi * Math.atan(y87/x87);
		}
		if (x87 < 0.0 && y87 > 0.0) {
			LoWGS84 = 180.0/pi * Math.atan(y87/x87) +180.0;
		}
		if (x87 < 0.0 && y87 < 0.0) {
			LoWGS84 = 180.0/pi * Math.atan(y87/x87) -180.0;
		}

		return new Point(LaWGS84, LoWGS84);
	}

	@Nullable
	private static GKPoint wgs2pot(double LaWGS84, double LoWGS84) {

		//Transformation of WGS84 coordinates to the Bessel system
		// WGS84 semi-major axis, flattening of WGS84 and of Bessel
		Double a = 6378137.0;
		Double fWgs = 0.00335281066;
		// 0.00335281066 - 0.00001003748 = 0.00334277318, the same Bessel flattening used in
		// pot2wgs.
		Double fBessel = fWgs - 1.003748e-05;

		// Datum shift from WGS84 to Bessel
		Double dxDTM = -587.0;
		Double dyDTM = -16.0;
		Double dzDTM = -393.0;

		// squared eccentricities of the wgs and bessel ellipsoids
		Double eeWgs = fWgs *2.0-fWgs*fWgs;
		Double eeBes = fBessel *2.0-fBessel*fBessel;

		Double pi = Math.PI;
		// WGS84 input in degrees
		Double LoBeG = LoWGS84;
		Double LaBeG = LaWGS84;
		Double heBe = 0.0;

		Double LoBe = LoBeG * (pi/180); // in radians
		Double LaBe = LaBeG * (pi/180); // in radians
		//Auxilar calculations
		//calculate N
		Double N = a / Math.sqrt(1.0 -eeWgs * Math.sin(LaBe)* Math.sin(LaBe) );

		// Calculating cartesian coordinates
		Double x0 = (N+heBe) * Math.cos(LaBe) * Math.cos(LoBe);
		Double y0 = (N+heBe) * Math.cos(LaBe) * Math.sin(LoBe);
		Double z0 = ((1.0-eeWgs)*N+heBe)* Math.sin(LaBe);

		//Transfer: Translation of Origin (x0,y0,z0) in (x87,y87,z87)
		Double x87 = x0+dxDTM;
		Double y87 = y0+dyDTM;
		Double z87= z0+dzDTM;

		Double pp = Math.sqrt(x87*x87+y87*y87);

		Double LaBes = 180.0/pi * Math.atan(z87/pp/(1.0-eeBes));
		Double LoBes = 0.0;

		if (x87 > 0.0) {
			LoBes = 180.0/pi * Math.atan(y87/x87);
		}
		if (x87 < 0.0 && y87 > 0.0) {
			LoBes = 180.0/pi * Math.atan(y87/x87) +180.0;
		}
		if (x87 < 0.0 && y87 < 0.0) {
			LoBes = 180.0/pi * Math.atan(y87/x87) -180.0;
		}

		if ((LoBes<5) || (LoBes>16) || (LaBes<46) || (LaBes>56)) {
			return null;
		}

		return new GKPoint(LoBes, LaBes);
	}

	@Nullable
	private static GKPoint pot2gk(Double LoBes, Double LaBes) {

		if ((LaBes<46) || (LaBes>56) || (LoBes<5) || (LoBes>16)) {
			return null;
		}

		//Transformation of Geographical Coordinates into Gauss-Krueger Coordinates
		Double axis2 = 6377397.155;
		Double flat2 = 0.003342773154;

		Double b2 = axis2 / (1.0 - flat2);
		Double ee2 = (2.0 * flat2 - flat2 * flat2) / ((1.0 - flat2) * (1.0 - flat2));
		Double ee4 = ee2 * ee2;
		Double ee6 = ee4 * ee2;
		Double ee8 = ee4 * ee4;
		Double pi2 = Math.PI;

		Double H = b2*pi2/180* (1.0 -3.0*ee2/4.0 +45.0*ee4/64.0 -175.0*ee6/256.0 +11025.0*ee8/16384.0);
		// Unlike A2..A6, H2..H6 are in metres. H multiplies latitude in degrees and the sine terms
		// use radians.
		Double H2 = b2* (-3.0*ee2/8.0 +15.0*ee4/32.0 -525.0*ee6/1024.0 +2205.0*ee8/4096.0);
		Double H4 = b2* (15.0*ee4/256.0 -105.0*ee6/1024.0 +2205.0*ee8/16384.0);
		Double H6 = b2* (-35.0*ee6/3072.0 +315.0*ee8/12288.0);

		// the variables in radians
		Double be2 = LaBes*pi2/180.0; // latitude in radians
		Double teb = Math.tan(be2);
		Double teb2 = teb*teb;
		Double teb4 = teb2*teb2;
		Double cos1 = Math.cos(be2);
		Double cos2 = cos1*cos1;
		Double cos4 = cos2*cos2;
		Double cos3 = cos2*cos1;
		Double cos5 = cos4*cos1;
		Double eb = ee2*Math.cos(be2)*Math.cos(be2);
		Double N3 = b2 / Math.sqrt(1.0 +eb);

		Double bo = H*LaBes +H2*Math.sin(be2 *2.0) +H4* Math.sin(be2 *4.0) +H6* Math.sin(be2 *6.0);

		// The zone is fixed at 4, which gives central meridian 12° and false easting 4500000.
		Double jgk=4.0;
		Double lambdag = jgk*3.0; // central meridian of zone 4
		Double dl = (LoBes -lambdag)*pi2/180.0;
		Double dl2 = dl*dl;
		Double dl4 = dl2*dl2;
		Double dl3 = dl2*dl;
		Double dl5 = dl4*dl;

		Double p_GKy = bo +N3 *cos2 *teb *dl2/2.0 +N3 *cos4 *teb *(5.0 -teb2 +9.0 *eb)*dl4/24.0;
		Double p_GKx = N3 *cos1 *dl +N3 *cos3 *(1.0 -teb2 +eb)*dl3/6.0 +
				N3 *cos5 *(5.0 -18.0 *teb2 +teb4)*dl5/120.0+ (jgk*1000000.0) +500000.0;

		// Rounds to whole metres, half up, for positive values. For example, 5612345.5 becomes
		// 5612346 and 5612345.49 stays 5612345.
		Double ganzp = Integer.valueOf(p_GKy.intValue()).doubleValue();
		Double nkp = p_GKy - ganzp;

		ganzp = Integer.valueOf(p_GKy.intValue()).doubleValue();
		if (!(nkp < 0.5)) {
			ganzp = ganzp+1.0;
		}
		p_GKy = ganzp;

		ganzp = Integer.valueOf(p_GKx.intValue()).doubleValue();
		nkp = p_GKx - ganzp;

		ganzp = Integer.valueOf(p_GKx.intValue()).doubleValue();
		if (!(nkp < 0.5)) {
			ganzp = ganzp+1.0;
		}
		p_GKx = ganzp;

		// Argument order is easting (right) first, then northing (up).
		return new GKPoint(p_GKx, p_GKy);
	}
}
