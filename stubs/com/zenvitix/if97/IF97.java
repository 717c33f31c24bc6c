/*
 * Stand-in for the IF97 steam-table library (package com.zenvitix.if97) used by
 * com.zenvitix.signal.blocks.IF97Block, which cannot be had here. Written from IF97Block's calls
 * and the public IAPWS releases: IAPWS-IF97 (Regions 1, 2 and 4 only), viscosity (2008),
 * thermal conductivity (2011), surface tension (2014), static dielectric constant (1997) and
 * refractive index (1997). It holds only the members IF97Block uses.
 */
package com.zenvitix.if97;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Properties of water and steam after IAPWS-IF97 and the IAPWS releases on transport and other
 * properties, with arguments and results in the units of the chosen {@link UnitSystem}.
 * <p>
 * Covered are Region 1 (liquid), Region 2 (vapour) and Region 4 (the saturation line, and wet
 * steam by vapour fraction). States in Region 3 (around the critical point, 623.15 K to the B23
 * line above 16.53 MPa), in Region 5 (above 1073.15 K) or outside IF97's range of validity throw
 * {@link OutOfRangeException}, as do the saturation functions beyond the critical point. Inputs
 * other than pressure and temperature are solved by iteration on the basic equations; the
 * backward equations are not used.
 * <p>
 * Wet steam (0 &lt; x &lt; 1): specific volume, density, enthalpy, entropy and internal energy
 * are mixed from the saturated liquid and vapour by the vapour fraction; temperature, pressure
 * and x are those of the mixture. Properties not defined by mixing (heat capacities, speed of
 * sound, expansion coefficient, compressibility, and the transport, dielectric and optical
 * properties) throw OutOfRangeException in the two-phase area, since a mixture of two phases has
 * no single value of them. On the saturation line itself (x = 0 or 1) all properties are those
 * of the saturated phase.
 * <p>
 * The critical enhancements of viscosity and thermal conductivity are left out; the comments
 * of the methods viscosity and conductivity below say where that matters.
 */
public class IF97 {

    /**
     * The quantities, with their units under each {@link UnitSystem}. The internal unit, that of
     * DEFAULT, is the one of the IAPWS releases.
     */
    public enum Quantity {

        /** Density. */
        rho("kg/m³", "kg/m³", "kg/m³", "lb/ft³", 1, 1, 1, FT * FT * FT / LB),
        /** Static dielectric constant. */
        epsilon("", "", "", "", 1, 1, 1, 1),
        /** Dynamic viscosity. */
        eta("Pa·s", "Pa·s", "Pa·s", "lb/(ft·s)", 1, 1, 1, FT / LB),
        /** Isobaric cubic expansion coefficient. */
        alphav("1/K", "1/K", "1/K", "1/°R", 1, 1, 1, 1 / 1.8),
        /** Isothermal compressibility. */
        kappaT("1/MPa", "1/MPa", "1/Pa", "1/psi", 1, 1, 1e-6, PSI / 1e6),
        /** Kinematic viscosity. */
        nu("m²/s", "m²/s", "m²/s", "ft²/s", 1, 1, 1, 1 / (FT * FT)),
        /** Prandtl number. */
        Pr("", "", "", "", 1, 1, 1, 1),
        /** Pressure, absolute. */
        p("MPa", "bar", "Pa", "psi", 1, 10, 1e6, 1e6 / PSI),
        /** Refractive index. */
        n("", "", "", "", 1, 1, 1, 1),
        /** Specific enthalpy. */
        h("kJ/kg", "kJ/kg", "J/kg", "BTU/lb", 1, 1, 1e3, 1e3 * LB / BTU),
        /** Specific entropy. */
        s("kJ/(kg·K)", "kJ/(kg·K)", "J/(kg·K)", "BTU/(lb·°R)", 1, 1, 1e3, 1e3 * LB / (1.8 * BTU)),
        /** Specific internal energy. */
        u("kJ/kg", "kJ/kg", "J/kg", "BTU/lb", 1, 1, 1e3, 1e3 * LB / BTU),
        /** Specific isobaric heat capacity. */
        cp("kJ/(kg·K)", "kJ/(kg·K)", "J/(kg·K)", "BTU/(lb·°R)", 1, 1, 1e3, 1e3 * LB / (1.8 * BTU)),
        /** Specific isochoric heat capacity. */
        cv("kJ/(kg·K)", "kJ/(kg·K)", "J/(kg·K)", "BTU/(lb·°R)", 1, 1, 1e3, 1e3 * LB / (1.8 * BTU)),
        /** Specific volume. */
        v("m³/kg", "m³/kg", "m³/kg", "ft³/lb", 1, 1, 1, LB / (FT * FT * FT)),
        /** Speed of sound. */
        w("m/s", "m/s", "m/s", "ft/s", 1, 1, 1, 1 / FT),
        /** Surface tension. */
        sigma("N/m", "N/m", "N/m", "lbf/ft", 1, 1, 1, FT / LBF),
        /** Temperature; ENGINEERING and IMPERIAL also shift the zero (see {@link #offset}). */
        T("K", "°C", "K", "°F", 1, 1, 1, 1.8),
        /** Thermal diffusivity. */
        kappa("m²/s", "m²/s", "m²/s", "ft²/s", 1, 1, 1, 1 / (FT * FT)),
        /** Thermal conductivity. */
        lambda("W/(m·K)", "W/(m·K)", "W/(m·K)", "BTU/(h·ft·°R)", 1, 1, 1,
                3600 * FT / (1.8 * BTU)),
        /** Vapour fraction (mass fraction of vapour). */
        x("", "", "", "", 1, 1, 1, 1),
        /** Wavelength of light, for the refractive index. */
        lambdaL("μm", "μm", "m", "μm", 1, 1, 1e-6, 1);

        /**
         * The unit labels and the factors from the internal unit, both indexed by the ordinal of
         * UnitSystem.
         */
        private final String[] UNITS;
        private final double[] SCALES;

        Quantity(String defaultUnit, String engineeringUnit, String siUnit, String imperialUnit,
                double defaultScale, double engineeringScale, double siScale,
                double imperialScale) {
            UNITS = new String[]{defaultUnit, engineeringUnit, siUnit, imperialUnit};
            SCALES = new double[]{defaultScale, engineeringScale, siScale, imperialScale};
        }

        /**
         * The zero shift of the unit: only temperatures in °C and °F have one.
         */
        private double offset(UnitSystem unitSystem) {
            if (this != T) {
                return 0;
            }
            switch (unitSystem) {
                case ENGINEERING:
                    return -273.15;
                case IMPERIAL:
                    return -459.67;
                default:
                    return 0;
            }
        }
    }

    /**
     * The units of arguments and results. Constants are stored by name and ordinal, so their
     * order stays.
     */
    public enum UnitSystem {

        /** The units of the IAPWS releases: MPa, K, kJ/kg, kJ/(kg·K), 1/MPa, μm, otherwise SI. */
        DEFAULT,
        /** bar and °C, otherwise as DEFAULT. */
        ENGINEERING,
        /** SI base units: Pa, K, J/kg, J/(kg·K), 1/Pa, m. */
        SI,
        /**
         * psi, °F, BTU/lb, BTU/(lb·°R), ft³/lb, lb/ft³, ft/s and the like (BTU of the
         * International Table). Signal.Unit knows only psi, °F, ft³/lb and ft/s of these.
         */
        IMPERIAL;

        /**
         * @param quantity the quantity
         * @return the label of its unit under this system; empty for a dimensionless quantity
         */
        public String getUnit(Quantity quantity) {
            return quantity.UNITS[ordinal()];
        }
    }

    /** Units in SI: pound, foot, pound-force, psi and BTU (International Table). */
    private static final double LB = 0.45359237, FT = 0.3048, LBF = LB * 9.80665,
            PSI = LBF / (0.0254 * 0.0254), BTU = 1055.05585262;

    /** Specific gas constant, kJ/(kg·K), and the critical point, K, MPa and kg/m³. */
    private static final double R = 0.461526, TC = 647.096, PC = 22.064, RHOC = 322;

    /** Limits of Regions 1 and 2 in K and MPa; T_13 is the boundary between Regions 1 and 3. */
    private static final double T_MIN = 273.15, T_13 = 623.15, T_MAX = 1073.15, P_MAX = 100;

    /** Region 1: coefficients of the dimensionless Gibbs free energy (IF97 Table 2). */
    private static final int[] I1 = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3,
        3, 4, 4, 4, 5, 8, 8, 21, 23, 29, 30, 31, 32};
    private static final int[] J1 = {-2, -1, 0, 1, 2, 3, 4, 5, -9, -7, -1, 0, 1, 3, -3, 0, 1, 3, 17,
        -4, 0, 6, -5, -2, 10, -8, -11, -6, -29, -31, -38, -39, -40, -41};
    private static final double[] N1 = {0.14632971213167, -0.84548187169114, -0.37563603672040e1,
        0.33855169168385e1, -0.95791963387872, 0.15772038513228, -0.16616417199501e-1,
        0.81214629983568e-3, 0.28319080123804e-3, -0.60706301565874e-3, -0.18990068218419e-1,
        -0.32529748770505e-1, -0.21841717175414e-1, -0.52838357969930e-4, -0.47184321073267e-3,
        -0.30001780793026e-3, 0.47661393906987e-4, -0.44141845330846e-5, -0.72694996297594e-15,
        -0.31679644845054e-4, -0.28270797985312e-5, -0.85205128120103e-9, -0.22425281908000e-5,
        -0.65171222895601e-6, -0.14341729937924e-12, -0.40516996860117e-6, -0.12734301741641e-8,
        -0.17424871230634e-9, -0.68762131295531e-18, 0.14478307828521e-19, 0.26335781662795e-22,
        -0.11947622640071e-22, 0.18228094581404e-23, -0.93537087292458e-25};

    /** Region 2: ideal-gas part (IF97 Table 10). */
    private static final int[] J0 = {0, 1, -5, -4, -3, -2, -1, 2, 3};
    private static final double[] N0 = {-0.96927686500217e1, 0.10086655968018e2,
        -0.56087911283020e-2, 0.71452738081455e-1, -0.40710498223928, 0.14240819171444e1,
        -0.43839511319450e1, -0.28408632460772, 0.21268463753307e-1};

    /** Region 2: residual part (IF97 Table 11). */
    private static final int[] I2 = {1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 5, 6, 6,
        6, 7, 7, 7, 8, 8, 9, 10, 10, 10, 16, 16, 18, 20, 20, 20, 21, 22, 23, 24, 24, 24};
    private static final int[] J2 = {0, 1, 2, 3, 6, 1, 2, 4, 7, 36, 0, 1, 3, 6, 35, 1, 2, 3, 7, 3,
        16, 35, 0, 11, 25, 8, 36, 13, 4, 10, 14, 29, 50, 57, 20, 35, 48, 21, 53, 39, 26, 40, 58};
    private static final double[] N2 = {-0.17731742473213e-2, -0.17834862292358e-1,
        -0.45996013696365e-1, -0.57581259083432e-1, -0.50325278727930e-1, -0.33032641670203e-4,
        -0.18948987516315e-3, -0.39392777243355e-2, -0.43797295650573e-1, -0.26674547914087e-4,
        0.20481737692309e-7, 0.43870667284435e-6, -0.32277677238570e-4, -0.15033924542148e-2,
        -0.40668253562649e-1, -0.78847309559367e-9, 0.12790717852285e-7, 0.48225372718507e-6,
        0.22922076337661e-5, -0.16714766451061e-10, -0.21171472321355e-2, -0.23895741934104e2,
        -0.59059564324270e-17, -0.12621808899101e-5, -0.38946842435739e-1, 0.11256211360459e-10,
        -0.82311340897998e1, 0.19809712802088e-7, 0.10406965210174e-18, -0.10234747095929e-12,
        -0.10018179379511e-8, -0.80882908646985e-10, 0.10693031879409, -0.33662250574171,
        0.89185845355421e-24, 0.30629316876232e-12, -0.42002467698208e-5, -0.59056029685639e-25,
        0.37826947613457e-5, -0.12768608934681e-14, 0.73087610595061e-28, 0.55414715350778e-16,
        -0.94369707241210e-6};

    /** Region 4: saturation line, n1 to n10 (IF97 Table 34). */
    private static final double[] N4 = {0.11670521452767e4, -0.72421316703206e6,
        -0.17073846940092e2, 0.12020824702470e5, -0.32325550322333e7, 0.14915108613530e2,
        -0.48232657361591e4, 0.40511340542057e6, -0.23855557567849, 0.65017534844798e3};

    /** Boundary between Regions 2 and 3, n1 to n5 (IF97 Table 1). */
    private static final double[] N23 = {0.34805185628969e3, -0.11671859879975e1,
        0.10192970039326e-2, 0.57254459862746e3, 0.13918839778870e2};

    /** Saturation pressures at T_MIN and at T_13, MPa. */
    private static final double P_MIN = psat(T_MIN), P_13 = psat(T_13);

    /** Viscosity (IAPWS 2008): H_i of the dilute gas and H_ij of the residual part. */
    private static final double[] H0 = {1.67752, 2.20462, 0.6366564, -0.241605};
    private static final double[][] H1 = {
        {5.20094e-1, 2.22531e-1, -2.81378e-1, 1.61913e-1, -3.25372e-2, 0, 0},
        {8.50895e-2, 9.99115e-1, -9.06851e-1, 2.57399e-1, 0, 0, 0},
        {-1.08374, 1.88797, -7.72479e-1, 0, 0, 0, 0},
        {-2.89555e-1, 1.26613, -4.89837e-1, 0, 6.98452e-2, 0, -4.35673e-3},
        {0, 0, -2.57040e-1, 0, 0, 8.72102e-3, 0},
        {0, 1.20573e-1, 0, 0, 0, 0, -5.93264e-4}};

    /** Thermal conductivity (IAPWS 2011): L_k of the dilute gas and L_ij of the residual part. */
    private static final double[] L0 = {2.443221e-3, 1.323095e-2, 6.770357e-3, -3.454586e-3,
        4.096266e-4};
    private static final double[][] L1 = {
        {1.60397357, -0.646013523, 0.111443906, 0.102997357, -0.0504123634, 0.00609859258},
        {2.33771842, -2.78843778, 1.53616167, -0.463045512, 0.0832827019, -0.00719201245},
        {2.19650529, -4.54580785, 3.55777244, -1.40944978, 0.275418278, -0.0205938816},
        {-1.21051378, 1.60812989, -0.621178141, 0.0716373224, 0, 0},
        {-2.7203370, 4.57586331, -3.18369245, 1.1168348, -0.19268305, 0.012913842}};

    /** Static dielectric constant (IAPWS 1997): N_h, i_h and j_h of the Harris-Alder g factor. */
    private static final double[] NE = {0.978224486826, -0.957771379375, 0.237511794148,
        0.714692244396, -0.298217036956, -0.108863472196, 0.949327488264e-1,
        -0.980469816509e-2, 0.165167634970e-4, 0.937359795772e-4, -0.123179218720e-9,
        0.196096504426e-2};
    private static final int[] IE = {1, 1, 1, 2, 3, 3, 4, 5, 6, 7, 10};
    private static final double[] JE = {0.25, 1, 2.5, 1.5, 1.5, 2.5, 2, 2, 5, 0.5, 10};

    /** Refractive index (IAPWS 1997): a0 to a7, and the reduced UV and IR resonances. */
    private static final double[] AN = {0.244257733, 9.74634476e-3, -3.73234996e-3, 2.68678472e-4,
        1.58920570e-3, 2.45934259e-3, 0.900704920, -1.66626219e-2};
    private static final double LAMBDA_UV = 0.2292020, LAMBDA_IR = 5.432937;

    private UnitSystem unitSystem;

    /**
     * @param unitSystem the units of arguments and results
     */
    public IF97(UnitSystem unitSystem) {
        this.unitSystem = unitSystem;
    }

    public UnitSystem getUnitSystem() {
        return unitSystem;
    }

    public void setUnitSystem(UnitSystem unitSystem) {
        this.unitSystem = unitSystem;
    }

    // Density.
    public double densityPH(double p, double h) throws OutOfRangeException {
        return property(Quantity.rho, ph(p, h));
    }

    public double densityPS(double p, double s) throws OutOfRangeException {
        return property(Quantity.rho, ps(p, s));
    }

    public double densityPT(double p, double T) throws OutOfRangeException {
        return property(Quantity.rho, pt(p, T));
    }

    public double densityPX(double p, double x) throws OutOfRangeException {
        return property(Quantity.rho, px(p, x));
    }

    public double densityHS(double h, double s) throws OutOfRangeException {
        return property(Quantity.rho, hs(h, s));
    }

    public double densityTX(double T, double x) throws OutOfRangeException {
        return property(Quantity.rho, tx(T, x));
    }

    // Static dielectric constant.
    public double dielectricConstantRhoT(double rho, double T) throws OutOfRangeException {
        return dielectricConstant(in(Quantity.rho, rho), in(Quantity.T, T));
    }

    public double dielectricConstantPH(double p, double h) throws OutOfRangeException {
        return property(Quantity.epsilon, ph(p, h));
    }

    public double dielectricConstantPS(double p, double s) throws OutOfRangeException {
        return property(Quantity.epsilon, ps(p, s));
    }

    public double dielectricConstantPT(double p, double T) throws OutOfRangeException {
        return property(Quantity.epsilon, pt(p, T));
    }

    public double dielectricConstantHS(double h, double s) throws OutOfRangeException {
        return property(Quantity.epsilon, hs(h, s));
    }

    // Dynamic viscosity.
    public double dynamicViscosityRhoT(double rho, double T) throws OutOfRangeException {
        return out(Quantity.eta, viscosity(in(Quantity.rho, rho), in(Quantity.T, T)));
    }

    public double dynamicViscosityPH(double p, double h) throws OutOfRangeException {
        return property(Quantity.eta, ph(p, h));
    }

    public double dynamicViscosityPS(double p, double s) throws OutOfRangeException {
        return property(Quantity.eta, ps(p, s));
    }

    public double dynamicViscosityPT(double p, double T) throws OutOfRangeException {
        return property(Quantity.eta, pt(p, T));
    }

    public double dynamicViscosityHS(double h, double s) throws OutOfRangeException {
        return property(Quantity.eta, hs(h, s));
    }

    // Isobaric cubic expansion coefficient.
    public double isobaricCubicExpansionCoefficientPH(double p, double h)
            throws OutOfRangeException {
        return property(Quantity.alphav, ph(p, h));
    }

    public double isobaricCubicExpansionCoefficientPS(double p, double s)
            throws OutOfRangeException {
        return property(Quantity.alphav, ps(p, s));
    }

    public double isobaricCubicExpansionCoefficientPT(double p, double T)
            throws OutOfRangeException {
        return property(Quantity.alphav, pt(p, T));
    }

    public double isobaricCubicExpansionCoefficientHS(double h, double s)
            throws OutOfRangeException {
        return property(Quantity.alphav, hs(h, s));
    }

    // Isothermal compressibility.
    public double compressibilityPH(double p, double h) throws OutOfRangeException {
        return property(Quantity.kappaT, ph(p, h));
    }

    public double compressibilityPS(double p, double s) throws OutOfRangeException {
        return property(Quantity.kappaT, ps(p, s));
    }

    public double compressibilityPT(double p, double T) throws OutOfRangeException {
        return property(Quantity.kappaT, pt(p, T));
    }

    public double compressibilityHS(double h, double s) throws OutOfRangeException {
        return property(Quantity.kappaT, hs(h, s));
    }

    // Kinematic viscosity.
    public double kinematicViscosityRhoT(double rho, double T) throws OutOfRangeException {
        rho = in(Quantity.rho, rho);
        return out(Quantity.nu, viscosity(rho, in(Quantity.T, T)) / rho);
    }

    public double kinematicViscosityPH(double p, double h) throws OutOfRangeException {
        return property(Quantity.nu, ph(p, h));
    }

    public double kinematicViscosityPS(double p, double s) throws OutOfRangeException {
        return property(Quantity.nu, ps(p, s));
    }

    public double kinematicViscosityPT(double p, double T) throws OutOfRangeException {
        return property(Quantity.nu, pt(p, T));
    }

    public double kinematicViscosityHS(double h, double s) throws OutOfRangeException {
        return property(Quantity.nu, hs(h, s));
    }

    // Prandtl number.
    public double PrandtlPH(double p, double h) throws OutOfRangeException {
        return property(Quantity.Pr, ph(p, h));
    }

    public double PrandtlPS(double p, double s) throws OutOfRangeException {
        return property(Quantity.Pr, ps(p, s));
    }

    public double PrandtlPT(double p, double T) throws OutOfRangeException {
        return property(Quantity.Pr, pt(p, T));
    }

    public double PrandtlHS(double h, double s) throws OutOfRangeException {
        return property(Quantity.Pr, hs(h, s));
    }

    // Pressure.
    public double pressureHS(double h, double s) throws OutOfRangeException {
        return property(Quantity.p, hs(h, s));
    }

    // Refractive index at wavelength lambda.
    public double refractiveIndexRhoTLambda(double rho, double T, double lambda)
            throws OutOfRangeException {
        return refractiveIndex(in(Quantity.rho, rho), in(Quantity.T, T),
                in(Quantity.lambdaL, lambda));
    }

    public double refractiveIndexPHLambda(double p, double h, double lambda)
            throws OutOfRangeException {
        return refractiveIndex(ph(p, h), lambda);
    }

    public double refractiveIndexPSLambda(double p, double s, double lambda)
            throws OutOfRangeException {
        return refractiveIndex(ps(p, s), lambda);
    }

    public double refractiveIndexPTLambda(double p, double T, double lambda)
            throws OutOfRangeException {
        return refractiveIndex(pt(p, T), lambda);
    }

    public double refractiveIndexHSLambda(double h, double s, double lambda)
            throws OutOfRangeException {
        return refractiveIndex(hs(h, s), lambda);
    }

    // Saturation line, from the triple point to the critical point.
    public double saturationPressureT(double T) throws OutOfRangeException {
        return out(Quantity.p, psat(saturationT(in(Quantity.T, T))));
    }

    public double saturationTemperatureP(double p) throws OutOfRangeException {
        return out(Quantity.T, tsat(saturationP(in(Quantity.p, p))));
    }

    // Specific enthalpy.
    public double specificEnthalpyPS(double p, double s) throws OutOfRangeException {
        return property(Quantity.h, ps(p, s));
    }

    public double specificEnthalpyPT(double p, double T) throws OutOfRangeException {
        return property(Quantity.h, pt(p, T));
    }

    public double specificEnthalpyPX(double p, double x) throws OutOfRangeException {
        return property(Quantity.h, px(p, x));
    }

    public double specificEnthalpyTX(double T, double x) throws OutOfRangeException {
        return property(Quantity.h, tx(T, x));
    }

    // Specific entropy.
    public double specificEntropyPH(double p, double h) throws OutOfRangeException {
        return property(Quantity.s, ph(p, h));
    }

    public double specificEntropyPT(double p, double T) throws OutOfRangeException {
        return property(Quantity.s, pt(p, T));
    }

    public double specificEntropyPX(double p, double x) throws OutOfRangeException {
        return property(Quantity.s, px(p, x));
    }

    public double specificEntropyTX(double T, double x) throws OutOfRangeException {
        return property(Quantity.s, tx(T, x));
    }

    // Specific internal energy.
    public double specificInternalEnergyPH(double p, double h) throws OutOfRangeException {
        return property(Quantity.u, ph(p, h));
    }

    public double specificInternalEnergyPS(double p, double s) throws OutOfRangeException {
        return property(Quantity.u, ps(p, s));
    }

    public double specificInternalEnergyPT(double p, double T) throws OutOfRangeException {
        return property(Quantity.u, pt(p, T));
    }

    public double specificInternalEnergyHS(double h, double s) throws OutOfRangeException {
        return property(Quantity.u, hs(h, s));
    }

    // Specific isobaric heat capacity.
    public double isobaricHeatCapacityPH(double p, double h) throws OutOfRangeException {
        return property(Quantity.cp, ph(p, h));
    }

    public double isobaricHeatCapacityPS(double p, double s) throws OutOfRangeException {
        return property(Quantity.cp, ps(p, s));
    }

    public double isobaricHeatCapacityPT(double p, double T) throws OutOfRangeException {
        return property(Quantity.cp, pt(p, T));
    }

    public double isobaricHeatCapacityHS(double h, double s) throws OutOfRangeException {
        return property(Quantity.cp, hs(h, s));
    }

    // Specific isochoric heat capacity.
    public double isochoricHeatCapacityPH(double p, double h) throws OutOfRangeException {
        return property(Quantity.cv, ph(p, h));
    }

    public double isochoricHeatCapacityPS(double p, double s) throws OutOfRangeException {
        return property(Quantity.cv, ps(p, s));
    }

    public double isochoricHeatCapacityPT(double p, double T) throws OutOfRangeException {
        return property(Quantity.cv, pt(p, T));
    }

    public double isochoricHeatCapacityHS(double h, double s) throws OutOfRangeException {
        return property(Quantity.cv, hs(h, s));
    }

    // Specific volume.
    public double specificVolumePH(double p, double h) throws OutOfRangeException {
        return property(Quantity.v, ph(p, h));
    }

    public double specificVolumePS(double p, double s) throws OutOfRangeException {
        return property(Quantity.v, ps(p, s));
    }

    public double specificVolumePT(double p, double T) throws OutOfRangeException {
        return property(Quantity.v, pt(p, T));
    }

    public double specificVolumePX(double p, double x) throws OutOfRangeException {
        return property(Quantity.v, px(p, x));
    }

    public double specificVolumeHS(double h, double s) throws OutOfRangeException {
        return property(Quantity.v, hs(h, s));
    }

    public double specificVolumeTX(double T, double x) throws OutOfRangeException {
        return property(Quantity.v, tx(T, x));
    }

    // Speed of sound.
    public double speedOfSoundPH(double p, double h) throws OutOfRangeException {
        return property(Quantity.w, ph(p, h));
    }

    public double speedOfSoundPS(double p, double s) throws OutOfRangeException {
        return property(Quantity.w, ps(p, s));
    }

    public double speedOfSoundPT(double p, double T) throws OutOfRangeException {
        return property(Quantity.w, pt(p, T));
    }

    public double speedOfSoundHS(double h, double s) throws OutOfRangeException {
        return property(Quantity.w, hs(h, s));
    }

    // Surface tension (IAPWS 2014) on the saturation line.
    public double surfaceTensionP(double p) throws OutOfRangeException {
        return surfaceTension(tsat(saturationP(in(Quantity.p, p))));
    }

    public double surfaceTensionT(double T) throws OutOfRangeException {
        return surfaceTension(saturationT(in(Quantity.T, T)));
    }

    // Temperature.
    public double temperaturePH(double p, double h) throws OutOfRangeException {
        return property(Quantity.T, ph(p, h));
    }

    public double temperaturePS(double p, double s) throws OutOfRangeException {
        return property(Quantity.T, ps(p, s));
    }

    public double temperatureHS(double h, double s) throws OutOfRangeException {
        return property(Quantity.T, hs(h, s));
    }

    // Thermal diffusivity.
    public double thermalDiffusivityPH(double p, double h) throws OutOfRangeException {
        return property(Quantity.kappa, ph(p, h));
    }

    public double thermalDiffusivityPS(double p, double s) throws OutOfRangeException {
        return property(Quantity.kappa, ps(p, s));
    }

    public double thermalDiffusivityPT(double p, double T) throws OutOfRangeException {
        return property(Quantity.kappa, pt(p, T));
    }

    public double thermalDiffusivityHS(double h, double s) throws OutOfRangeException {
        return property(Quantity.kappa, hs(h, s));
    }

    // Thermal conductivity.
    public double thermalConductivityRhoT(double rho, double T) throws OutOfRangeException {
        return out(Quantity.lambda, conductivity(in(Quantity.rho, rho), in(Quantity.T, T)));
    }

    public double thermalConductivityPH(double p, double h) throws OutOfRangeException {
        return property(Quantity.lambda, ph(p, h));
    }

    public double thermalConductivityPS(double p, double s) throws OutOfRangeException {
        return property(Quantity.lambda, ps(p, s));
    }

    public double thermalConductivityPT(double p, double T) throws OutOfRangeException {
        return property(Quantity.lambda, pt(p, T));
    }

    public double thermalConductivityHS(double h, double s) throws OutOfRangeException {
        return property(Quantity.lambda, hs(h, s));
    }

    // Vapour fraction: 0 for liquid (Region 1), 1 for vapour (Region 2).
    public double vapourFractionPH(double p, double h) throws OutOfRangeException {
        return property(Quantity.x, ph(p, h));
    }

    public double vapourFractionPS(double p, double s) throws OutOfRangeException {
        return property(Quantity.x, ps(p, s));
    }

    public double vapourFractionHS(double h, double s) throws OutOfRangeException {
        return property(Quantity.x, hs(h, s));
    }

    /**
     * Below the saturated liquid's entropy the state is liquid and gives 0, above the saturated
     * vapour's it is vapour and gives 1.
     */
    public double vapourFractionTS(double T, double s) throws OutOfRangeException {
        T = in(Quantity.T, T);
        s = in(Quantity.s, s);
        if (!(T >= T_MIN && T <= T_13) || Double.isNaN(s)) {
            throw new OutOfRangeException(String.format("T = %.6g K, s = %.6g kJ/(kg·K) is"
                    + " outside the saturation line of Regions 1 and 2", T, s));
        }
        double p = psat(T);
        State liquid = gibbs(1, p, T), vapour = gibbs(2, p, T);
        // Liquid of lower entropy than at 100 MPa would lie above Region 1.
        if (s < gibbs(1, P_MAX, T).s) {
            throw new OutOfRangeException(String.format(
                    "s = %.6g kJ/(kg·K) at T = %.6g K needs p above 100 MPa", s, T));
        }
        return Math.max(0, Math.min(1, (s - liquid.s) / (vapour.s - liquid.s)));
    }

    /**
     * The argument in the internal unit (that of DEFAULT).
     */
    private double in(Quantity quantity, double value) {
        return (value - quantity.offset(unitSystem)) / quantity.SCALES[unitSystem.ordinal()];
    }

    /**
     * The result in the unit of the current system.
     */
    private double out(Quantity quantity, double value) {
        return value * quantity.SCALES[unitSystem.ordinal()] + quantity.offset(unitSystem);
    }

    private State ph(double p, double h) throws OutOfRangeException {
        return stateP(in(Quantity.p, p), in(Quantity.h, h), false);
    }

    private State ps(double p, double s) throws OutOfRangeException {
        return stateP(in(Quantity.p, p), in(Quantity.s, s), true);
    }

    private State pt(double p, double T) throws OutOfRangeException {
        p = in(Quantity.p, p);
        T = in(Quantity.T, T);
        int region = region(p, T);
        if (region == 0) {
            throw new OutOfRangeException(String.format(
                    "p = %.6g MPa, T = %.6g K is outside IF97 Regions 1 and 2", p, T));
        }
        return gibbs(region, p, T);
    }

    private State px(double p, double x) throws OutOfRangeException {
        p = in(Quantity.p, p);
        if (!(p >= P_MIN && p <= P_13)) {
            throw new OutOfRangeException(String.format(
                    "p = %.6g MPa is outside the saturation line of Regions 1 and 2", p));
        }
        return wet(p, tsat(p), x);
    }

    private State tx(double T, double x) throws OutOfRangeException {
        T = in(Quantity.T, T);
        if (!(T >= T_MIN && T <= T_13)) {
            throw new OutOfRangeException(String.format(
                    "T = %.6g K is outside the saturation line of Regions 1 and 2", T));
        }
        return wet(psat(T), T, x);
    }

    private State hs(double h, double s) throws OutOfRangeException {
        return stateHS(in(Quantity.h, h), in(Quantity.s, s));
    }

    /**
     * T (K), checked against the saturation line, from 273.15 K to the critical point.
     */
    private static double saturationT(double T) throws OutOfRangeException {
        if (!(T >= T_MIN && T <= TC)) {
            throw new OutOfRangeException(String.format(
                    "T = %.6g K is outside the saturation line (273.15 K to 647.096 K)", T));
        }
        return T;
    }

    /**
     * p (MPa), checked against the saturation line, from 273.15 K to the critical point.
     */
    private static double saturationP(double p) throws OutOfRangeException {
        if (!(p >= P_MIN && p <= PC)) {
            throw new OutOfRangeException(String.format(
                    "p = %.6g MPa is outside the saturation line (%.6g MPa to 22.064 MPa)",
                    p, P_MIN));
        }
        return p;
    }

    /**
     * A property of a state, in the current unit system. Wet steam has only the mixed ones.
     */
    private double property(Quantity quantity, State state) throws OutOfRangeException {
        double rho = 1 / state.v;
        switch (quantity) {
            case rho:
                return out(quantity, rho);
            case v:
                return out(quantity, state.v);
            case h:
                return out(quantity, state.h);
            case s:
                return out(quantity, state.s);
            case u:
                // v in m³/kg times p in MPa gives MJ/kg, hence 1e3 for kJ/kg.
                return out(quantity, state.h - 1e3 * state.p * state.v);
            case T:
                return out(quantity, state.T);
            case p:
                return out(quantity, state.p);
            case x:
                return state.x;
            default:
                break;
        }
        singlePhase(quantity, state);
        switch (quantity) {
            case cp:
                return out(quantity, state.cp);
            case cv:
                return out(quantity, state.cv);
            case w:
                return out(quantity, state.w);
            case alphav:
                return out(quantity, state.alphav);
            case kappaT:
                return out(quantity, state.kappaT);
            case eta:
                return out(quantity, viscosity(rho, state.T));
            case nu:
                return out(quantity, viscosity(rho, state.T) / rho);
            case lambda:
                return out(quantity, conductivity(rho, state.T));
            case kappa:
                // cp in kJ/(kg·K), hence 1e3.
                return out(quantity, conductivity(rho, state.T) / (rho * 1e3 * state.cp));
            case Pr:
                return viscosity(rho, state.T) * 1e3 * state.cp / conductivity(rho, state.T);
            case epsilon:
                return dielectricConstant(rho, state.T);
            default:
                throw new AssertionError("Not a property of a state: " + quantity);
        }
    }

    private double refractiveIndex(State state, double lambda) throws OutOfRangeException {
        singlePhase(Quantity.n, state);
        return refractiveIndex(1 / state.v, state.T, in(Quantity.lambdaL, lambda));
    }

    private static void singlePhase(Quantity quantity, State state) throws OutOfRangeException {
        if (state.x > 0 && state.x < 1) {
            throw new OutOfRangeException(String.format(
                    "%s is not defined for wet steam (x = %.6g)", quantity, state.x));
        }
    }

    /**
     * A state in internal units: p in MPa, T in K, v in m³/kg, h in kJ/kg, s, cp and cv in
     * kJ/(kg·K), w in m/s, alphav in 1/K and kappaT in 1/MPa. x is 0 in Region 1 and 1 in Region
     * 2; wet steam has only p, T, x, v, h and s.
     */
    private static final class State {

        double p, T, x, v, h, s, cp, cv, w, alphav, kappaT;

        State(double p, double T, double x) {
            this.p = p;
            this.T = T;
            this.x = x;
        }
    }

    /**
     * The state at p (MPa) and T (K) from the Gibbs free energy of Region 1 or 2, which must be
     * the region of the state (see {@link #region}) or, while iterating, near it.
     */
    private static State gibbs(int region, double p, double T) {
        // g is the dimensionless Gibbs free energy, gp, gpp, gt, gtt and gpt its derivatives by
        // pi (p reduced) and tau (T reduced, inverse).
        double pi, tau, g, gp, gpp, gt, gtt, gpt;
        if (region == 1) {
            pi = p / 16.53;
            tau = 1386 / T;
            // The series runs in 7.1 - pi, hence the signs of the pi derivatives.
            double[] sum = series(I1, J1, N1, 7.1 - pi, tau - 1.222);
            g = sum[0];
            gp = -sum[1];
            gpp = sum[2];
            gt = sum[3];
            gtt = sum[4];
            gpt = -sum[5];
        } else {
            pi = p;
            tau = 540 / T;
            // Ideal-gas part ...
            g = Math.log(pi);
            gp = 1 / pi;
            gpp = -1 / (pi * pi);
            gt = gtt = gpt = 0;
            for (int k = 0; k < N0.length; k++) {
                int j = J0[k];
                double t = N0[k] * Math.pow(tau, j);
                g += t;
                gt += t * j / tau;
                gtt += t * j * (j - 1) / (tau * tau);
            }
            // ... plus residual part.
            double[] sum = series(I2, J2, N2, pi, tau - 0.5);
            g += sum[0];
            gp += sum[1];
            gpp += sum[2];
            gt += sum[3];
            gtt += sum[4];
            gpt = sum[5];
        }
        State state = new State(p, T, region == 1 ? 0 : 1);
        double d = gp - tau * gpt;
        // R·T/p in kJ/(kg·MPa) is 1e-3 m³/kg; R·T in kJ/kg is 1e3 m²/s².
        state.v = R * T * pi * gp / p / 1e3;
        state.h = R * T * tau * gt;
        state.s = R * (tau * gt - g);
        state.cp = -R * tau * tau * gtt;
        state.cv = R * (-tau * tau * gtt + d * d / gpp);
        state.w = Math.sqrt(1e3 * R * T * gp * gp / (d * d / (tau * tau * gtt) - gpp));
        state.alphav = (1 - tau * gpt / gp) / T;
        state.kappaT = -pi * gpp / (gp * p);
        return state;
    }

    /**
     * The sum of n·x^i·y^j over the terms of a table, and its derivatives: by x, twice by x, by
     * y, twice by y, and by x and y. The exponents lie between -41 and 58, x and y are not 0.
     */
    private static double[] series(int[] is, int[] js, double[] ns, double x, double y) {
        // Powers by repeated multiplication; index 41 holds the power 0.
        double[] xs = new double[100], ys = new double[100];
        xs[41] = ys[41] = 1;
        for (int k = 42; k < 100; k++) {
            xs[k] = xs[k - 1] * x;
            ys[k] = ys[k - 1] * y;
        }
        for (int k = 40; k >= 0; k--) {
            xs[k] = xs[k + 1] / x;
            ys[k] = ys[k + 1] / y;
        }
        double[] sum = new double[6];
        for (int k = 0; k < ns.length; k++) {
            int i = is[k], j = js[k];
            double t = ns[k] * xs[i + 41] * ys[j + 41];
            sum[0] += t;
            sum[1] += t * i / x;
            sum[2] += t * i * (i - 1) / (x * x);
            sum[3] += t * j / y;
            sum[4] += t * j * (j - 1) / (y * y);
            sum[5] += t * i * j / (x * y);
        }
        return sum;
    }

    /**
     * The region of (p, T): 1 or 2, or 0 in Region 3, in Region 5 and outside the range of
     * validity (NaN included). On the saturation line it is 1.
     */
    private static int region(double p, double T) {
        if (!(p > 0 && p <= P_MAX && T >= T_MIN && T <= T_MAX)) {
            return 0;
        }
        if (T <= T_13) {
            return p >= psat(T) ? 1 : 2;
        }
        return p <= pB23(T) ? 2 : 0;
    }

    /**
     * Saturation pressure (MPa) at T (K), from IF97 Region 4.
     */
    private static double psat(double T) {
        double t = T + N4[8] / (T - N4[9]);
        double a = t * t + N4[0] * t + N4[1];
        double b = N4[2] * t * t + N4[3] * t + N4[4];
        double c = N4[5] * t * t + N4[6] * t + N4[7];
        return Math.pow(2 * c / (-b + Math.sqrt(b * b - 4 * a * c)), 4);
    }

    /**
     * Saturation temperature (K) at p (MPa), from IF97 Region 4.
     */
    private static double tsat(double p) {
        double beta = Math.pow(p, 0.25);
        double e = beta * beta + N4[2] * beta + N4[5];
        double f = N4[0] * beta * beta + N4[3] * beta + N4[6];
        double g = N4[1] * beta * beta + N4[4] * beta + N4[7];
        double d = 2 * g / (-f - Math.sqrt(f * f - 4 * e * g));
        return (N4[9] + d - Math.sqrt((N4[9] + d) * (N4[9] + d) - 4 * (N4[8] + N4[9] * d))) / 2;
    }

    /**
     * Pressure (MPa) of the boundary between Regions 2 and 3 at T (K).
     */
    private static double pB23(double T) {
        return N23[0] + N23[1] * T + N23[2] * T * T;
    }

    /**
     * Temperature (K) of the boundary between Regions 2 and 3 at p (MPa).
     */
    private static double tB23(double p) {
        return N23[3] + Math.sqrt((p - N23[4]) / N23[2]);
    }

    /**
     * Wet steam of vapour fraction x on the saturation line at p (MPa) and T (K).
     */
    private static State wet(double p, double T, double x) throws OutOfRangeException {
        if (!(x >= 0 && x <= 1)) {
            throw new OutOfRangeException(String.format("x = %.6g is outside 0 to 1", x));
        }
        return mix(gibbs(1, p, T), gibbs(2, p, T), x);
    }

    /**
     * The mixture of saturated liquid and vapour; for x = 0 or 1 the saturated phase itself.
     */
    private static State mix(State liquid, State vapour, double x) {
        if (x == 0) {
            return liquid;
        }
        if (x == 1) {
            return vapour;
        }
        State state = new State(liquid.p, liquid.T, x);
        state.v = liquid.v + x * (vapour.v - liquid.v);
        state.h = liquid.h + x * (vapour.h - liquid.h);
        state.s = liquid.s + x * (vapour.s - liquid.s);
        state.cp = state.cv = state.w = state.alphav = state.kappaT = Double.NaN;
        return state;
    }

    /**
     * The state at p (MPa) with enthalpy y (kJ/kg) or, with entropy set, entropy y (kJ/(kg·K)).
     * Both rise with T at constant p, so T is found within the bounds of the region.
     */
    private static State stateP(double p, double y, boolean entropy) throws OutOfRangeException {
        if (!(p > 0 && p <= P_MAX) || Double.isNaN(y)) {
            throw new OutOfRangeException(String.format("p = %.6g MPa, %s = %.6g is outside IF97"
                    + " Regions 1 and 2", p, entropy ? "s" : "h", y));
        }
        if (p < P_MIN) {
            // Below the saturation pressure at T_MIN there is only vapour.
            return solveT(2, p, y, entropy, T_MIN, T_MAX);
        }
        if (p <= P_13) {
            double T = tsat(p);
            State liquid = gibbs(1, p, T), vapour = gibbs(2, p, T);
            double yLiquid = entropy ? liquid.s : liquid.h, yVapour = entropy ? vapour.s : vapour.h;
            if (y < yLiquid) {
                return solveT(1, p, y, entropy, T_MIN, T);
            }
            if (y > yVapour) {
                return solveT(2, p, y, entropy, T, T_MAX);
            }
            return mix(liquid, vapour, (y - yLiquid) / (yVapour - yLiquid));
        }
        State liquid = gibbs(1, p, T_13);
        if (y <= (entropy ? liquid.s : liquid.h)) {
            return solveT(1, p, y, entropy, T_MIN, T_13);
        }
        double T = tB23(p);
        State vapour = gibbs(2, p, T);
        if (y >= (entropy ? vapour.s : vapour.h)) {
            return solveT(2, p, y, entropy, T, T_MAX);
        }
        throw new OutOfRangeException(String.format(
                "p = %.6g MPa, %s = %.6g is in IF97 Region 3", p, entropy ? "s" : "h", y));
    }

    /**
     * Newton's method in T, kept within [tMin, tMax] by halving the bracket when a step would
     * leave it; dh/dT is cp and ds/dT is cp/T.
     */
    private static State solveT(int region, double p, double y, boolean entropy, double tMin,
            double tMax) throws OutOfRangeException {
        State low = gibbs(region, p, tMin), high = gibbs(region, p, tMax);
        double yLow = entropy ? low.s : low.h, yHigh = entropy ? high.s : high.h;
        if (!(y >= yLow && y <= yHigh)) {
            throw new OutOfRangeException(String.format("p = %.6g MPa, %s = %.6g is outside IF97"
                    + " Regions 1 and 2", p, entropy ? "s" : "h", y));
        }
        double T = tMin + (y - yLow) / (yHigh - yLow) * (tMax - tMin);
        for (int i = 0; i < 100; i++) {
            State state = gibbs(region, p, T);
            double f = (entropy ? state.s : state.h) - y;
            if (f > 0) {
                tMax = T;
            } else {
                tMin = T;
            }
            double next = T - f / (entropy ? state.cp / T : state.cp);
            if (!(next >= tMin && next <= tMax)) {
                next = (tMin + tMax) / 2;
            }
            if (Math.abs(next - T) <= 1e-12 * T) {
                return state;
            }
            T = next;
        }
        return gibbs(region, p, T);
    }

    /**
     * The state with enthalpy h (kJ/kg) and entropy s (kJ/(kg·K)). Wet steam is looked for
     * first, along the saturation line; then Regions 1 and 2 by Newton's method.
     */
    private static State stateHS(double h, double s) throws OutOfRangeException {
        if (Double.isNaN(h) || Double.isNaN(s)) {
            throw new OutOfRangeException("h or s is not a number");
        }
        State liquid = gibbs(1, P_MIN, T_MIN), vapour = gibbs(2, P_MIN, T_MIN);
        if (s >= liquid.s && s <= vapour.s) {
            // Wet steam of entropy s exists from T_MIN up to where s meets the saturated liquid
            // or vapour line (or T_13), and its enthalpy rises with T there (dh = v dp).
            Fn inside = t -> {
                double p = psat(t);
                return Math.min(s - gibbs(1, p, t).s, gibbs(2, p, t).s - s);
            };
            Fn enthalpy = t -> {
                double p = psat(t);
                State l = gibbs(1, p, t), v = gibbs(2, p, t);
                return l.h + (s - l.s) / (v.s - l.s) * (v.h - l.h) - h;
            };
            // Within rounding of the ends, the end itself is taken.
            double tolerance = 1e-9 * (1 + Math.abs(h)), fMin = enthalpy.at(T_MIN);
            if (fMin <= tolerance) {
                double tTop = inside.at(T_13) >= 0 ? T_13 : root(inside, T_MIN, T_13);
                double fTop = enthalpy.at(tTop);
                if (fTop >= -tolerance) {
                    double T = fTop <= 0 ? tTop : fMin >= 0 ? T_MIN : root(enthalpy, T_MIN, tTop);
                    double p = psat(T);
                    State l = gibbs(1, p, T), v = gibbs(2, p, T);
                    return mix(l, v, Math.max(0, Math.min(1, (s - l.s) / (v.s - l.s))));
                }
            }
        }
        // Newton's method from starting points across Regions 1 and 2, the nearest first: in
        // Region 1 at a mid pressure (s depends mainly on T there), in Region 2 at p for s as in
        // an ideal gas.
        State[] starts = new State[18];
        for (int k = 0; k < 9; k++) {
            double T = T_MIN + k * (T_13 - T_MIN) / 8;
            starts[k] = inside(1, 50, T);
            T = T_MIN + k * (T_MAX - T_MIN) / 8;
            starts[k + 9] = inside(2, 1e-3 * Math.exp((gibbs(2, 1e-3, T).s - s) / R), T);
        }
        Arrays.sort(starts, Comparator.comparingDouble(start -> error(start, h, s)));
        for (int k = 0; k < 4; k++) {
            State state = newtonHS(h, s, starts[k]);
            if (state != null) {
                return state;
            }
        }
        throw new OutOfRangeException(String.format(
                "h = %.6g kJ/kg, s = %.6g kJ/(kg·K) is outside IF97 Regions 1, 2 and 4", h, s));
    }

    /**
     * Newton's method for p and T from a start within Region 1 or 2, with steps halved until they
     * reduce the error and iterates kept inside the region; null if it does not reach h and s
     * there.
     */
    private static State newtonHS(double h, double s, State state) {
        int region = state.x == 0 ? 1 : 2;
        double error = error(state, h, s);
        for (int i = 0; i < 100; i++) {
            if (Math.abs(state.h - h) <= 1e-9 * (1 + Math.abs(h))
                    && Math.abs(state.s - s) <= 1e-11 * (1 + Math.abs(s))) {
                return state;
            }
            // Derivatives by T and p (1e3: m³/kg times MPa in kJ/kg).
            double T = state.T, p = state.p;
            double hT = state.cp, sT = state.cp / T;
            double hp = 1e3 * state.v * (1 - T * state.alphav), sp = -1e3 * state.v * state.alphav;
            double dh = state.h - h, ds = state.s - s, det = hT * sp - hp * sT;
            double dT = (dh * sp - hp * ds) / det, dp = (hT * ds - sT * dh) / det;
            State next = null;
            for (double step = 1; step > 1e-6; step /= 2) {
                // Region 2 steps in ln p, so that p stays positive.
                next = inside(region, region == 1 ? p - step * dp : p * Math.exp(-step * dp / p),
                        T - step * dT);
                if (error(next, h, s) < error) {
                    break;
                }
                next = null;
            }
            if (next == null) {
                return null;
            }
            state = next;
            error = error(state, h, s);
        }
        return null;
    }

    /**
     * The state of the region nearest to (p, T): T and then p moved to the region's bounds.
     */
    private static State inside(int region, double p, double T) {
        T = Math.max(T_MIN, Math.min(region == 1 ? T_13 : T_MAX, T));
        if (region == 1) {
            p = Math.max(psat(T), Math.min(P_MAX, p));
        } else {
            double pMax = T <= T_13 ? Math.nextDown(psat(T)) : Math.min(P_MAX, pB23(T));
            p = Math.max(Double.MIN_NORMAL, Math.min(pMax, p));
        }
        return gibbs(region, p, T);
    }

    /**
     * A measure of how far a state is from enthalpy h and entropy s, in (kJ/kg)².
     */
    private static double error(State state, double h, double s) {
        double dh = state.h - h, ds = (state.s - s) * state.T;
        return dh * dh + ds * ds;
    }

    /**
     * A function whose root is searched; it may find its argument out of range.
     */
    private interface Fn {

        double at(double t) throws OutOfRangeException;
    }

    /**
     * The root of f between a and b (regula falsi, Illinois variant). Throws if f has the same
     * sign at both ends, which means the target lies outside the range searched.
     */
    private static double root(Fn f, double a, double b) throws OutOfRangeException {
        double fa = f.at(a), fb = f.at(b);
        if (fa == 0) {
            return a;
        }
        if (fb == 0) {
            return b;
        }
        if (!(fa * fb < 0)) {
            throw new OutOfRangeException("The state is outside IF97 Regions 1, 2 and 4");
        }
        double c = a;
        int side = 0;
        for (int i = 0; i < 200 && Math.abs(b - a) > 1e-13 * Math.abs(a + b); i++) {
            c = (a * fb - b * fa) / (fb - fa);
            double fc = f.at(c);
            if (fc == 0) {
                return c;
            }
            if (fc * fb > 0) {
                b = c;
                fb = fc;
                if (side == -1) {
                    fa /= 2;
                }
                side = -1;
            } else {
                a = c;
                fa = fc;
                if (side == 1) {
                    fb /= 2;
                }
                side = 1;
            }
        }
        return c;
    }

    /**
     * Dynamic viscosity (Pa·s) at rho (kg/m³) and T (K), IAPWS 2008, without the critical
     * enhancement (mu2 = 1), as the release allows for industrial use: it matters only within
     * about a degree of the critical point, inside Region 3.
     */
    private static double viscosity(double rho, double T) throws OutOfRangeException {
        transportRange(rho, T);
        double t = T / TC, d = rho / RHOC, sum = 0;
        double mu0 = 100 * Math.sqrt(t)
                / (H0[0] + H0[1] / t + H0[2] / (t * t) + H0[3] / (t * t * t));
        for (int i = 0; i < H1.length; i++) {
            for (int j = 0; j < H1[i].length; j++) {
                sum += H1[i][j] * Math.pow(1 / t - 1, i) * Math.pow(d - 1, j);
            }
        }
        return 1e-6 * mu0 * Math.exp(d * sum);
    }

    /**
     * Thermal conductivity (W/(m·K)) at rho (kg/m³) and T (K), IAPWS 2011, without the critical
     * enhancement lambda2, which needs a reference compressibility far outside Regions 1 and 2.
     * The enhancement is large near the critical point, inside Region 3. In Regions 1 and 2 it is
     * below 1 % for most states but grows towards Region 3: this value is then low by a few
     * percent along the saturation line above about 10 MPa, and by 10 % to 20 % in the vapour
     * next to Region 3 between about 15 MPa and 40 MPa.
     */
    private static double conductivity(double rho, double T) throws OutOfRangeException {
        transportRange(rho, T);
        double t = T / TC, d = rho / RHOC, sum = 0;
        double lambda0 = Math.sqrt(t) / (L0[0] + L0[1] / t + L0[2] / (t * t) + L0[3] / (t * t * t)
                + L0[4] / (t * t * t * t));
        for (int i = 0; i < L1.length; i++) {
            for (int j = 0; j < L1[i].length; j++) {
                sum += L1[i][j] * Math.pow(1 / t - 1, i) * Math.pow(d - 1, j);
            }
        }
        return 1e-3 * lambda0 * Math.exp(d * sum);
    }

    /**
     * Temperatures of the viscosity and thermal conductivity releases (273.15 K to 1173.15 K for
     * the fluid); pressure is not checked for density and temperature given directly.
     */
    private static void transportRange(double rho, double T) throws OutOfRangeException {
        if (!(rho >= 0 && T >= T_MIN && T <= 1173.15)) {
            throw new OutOfRangeException(String.format(
                    "rho = %.6g kg/m³, T = %.6g K is outside the transport formulations", rho, T));
        }
    }

    /**
     * Static dielectric constant at rho (kg/m³) and T (K), IAPWS 1997, valid from 238 K to
     * 1273 K.
     */
    private static double dielectricConstant(double rho, double T) throws OutOfRangeException {
        if (!(rho >= 0 && T >= 238 && T <= 1273)) {
            throw new OutOfRangeException(String.format(
                    "rho = %.6g kg/m³, T = %.6g K is outside the dielectric constant's range",
                    rho, T));
        }
        // Avogadro's and Boltzmann's constants, the permittivity of vacuum, the molecular dipole
        // moment (C·m), mean polarizability (C²·m²/J) and molar mass (kg/mol) of the release.
        final double nA = 6.0221367e23, k = 1.380658e-23, epsilon0 = 8.854187817e-12;
        final double mu = 6.138e-30, alpha = 1.636e-40, m = 0.018015268;
        double d = rho / RHOC, g = 1 + NE[11] * d * Math.pow(T / 228 - 1, -1.2);
        for (int h = 0; h < IE.length; h++) {
            g += NE[h] * Math.pow(d, IE[h]) * Math.pow(TC / T, JE[h]);
        }
        double a = nA * mu * mu * rho * g / (m * epsilon0 * k * T);
        double b = nA * alpha * rho / (3 * m * epsilon0);
        return (1 + a + 5 * b + Math.sqrt(9 + 2 * a + 18 * b + a * a + 10 * a * b + 9 * b * b))
                / (4 * (1 - b));
    }

    /**
     * Refractive index at rho (kg/m³), T (K) and wavelength lambda (μm), IAPWS 1997, valid from
     * 261.15 K to 773.15 K, up to 1060 kg/m³ and from 0.2 μm to 1.1 μm.
     */
    private static double refractiveIndex(double rho, double T, double lambda)
            throws OutOfRangeException {
        if (!(rho >= 0 && rho <= 1060 && T >= 261.15 && T <= 773.15 && lambda >= 0.2
                && lambda <= 1.1)) {
            throw new OutOfRangeException(String.format("rho = %.6g kg/m³, T = %.6g K,"
                    + " lambda = %.6g μm is outside the refractive index's range", rho, T, lambda));
        }
        double d = rho / 1000, t = T / 273.15, l2 = (lambda / 0.589) * (lambda / 0.589);
        double a = AN[0] + AN[1] * d + AN[2] * t + AN[3] * l2 * t + AN[4] / l2
                + AN[5] / (l2 - LAMBDA_UV * LAMBDA_UV) + AN[6] / (l2 - LAMBDA_IR * LAMBDA_IR)
                + AN[7] * d * d;
        // a·d is (n² - 1)/(n² + 2).
        return Math.sqrt((1 + 2 * a * d) / (1 - a * d));
    }

    /**
     * Surface tension (N/m) of water against its vapour at T (K), IAPWS 2014.
     */
    private double surfaceTension(double T) {
        double tau = 1 - T / TC;
        return out(Quantity.sigma, 0.2358 * Math.pow(tau, 1.256) * (1 - 0.625 * tau));
    }
}
