/*
 * Computes one IAPWS-IF97 steam-table property per sample, as a block in the signal block diagram,
 * from one to three inputs. The `Function` enum names the output `Quantity` and the ordered
 * argument quantities. `Quantity` maps each of these to an IF97 quantity, a signal quantity and
 * unit, and a symbol. `setFunction` builds one input port per argument, named by that symbol, and
 * `process` looks the inputs up by the same names. It converts them into the block's current unit
 * system, aligns scalars and time signals on one time base, and evaluates the selected IF97 call
 * sample by sample. The function and the unit system are the only block state; the edit panel
 * changes them, and both the XML element and the Java external form save them.
 */
package com.zenvitix.signal.blocks;

import com.zenvitix.gui.AbstractStandardAction;
import com.zenvitix.gui.Skin;
import com.zenvitix.if97.IF97;
import com.zenvitix.if97.OutOfRangeException;
import com.zenvitix.signal.Signal;
import com.zenvitix.signal.SignalMeta;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.TextLayout;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.ListSelectionEvent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The block keeps its input ports in step with the selected function: after `setFunction` there
 * are exactly as many ports as the function has arguments, and they are in argument order. With no
 * function selected there are none.
 */
class IF97Block extends Block {

   /**
    * Each constant fixes one IF97 call: `OUT` is what it returns, and `ARG` gives the inputs in
    * the order they become ports, entries of the `values` array in `process`, and parameters of
    * the IF97 method.
    */
   enum Function {

      /**
       * The constant name reads output first, then arguments, so `rho_ph` takes pressure as
       * argument 0 and specific enthalpy as argument 1.
       */
      rho_ph(Quantity.rho, Quantity.p, Quantity.h),
      rho_ps(Quantity.rho, Quantity.p, Quantity.s),
      rho_pT(Quantity.rho, Quantity.p, Quantity.T),
      rho_px(Quantity.rho, Quantity.p, Quantity.x),
      rho_hs(Quantity.rho, Quantity.h, Quantity.s),
      rho_Tx(Quantity.rho, Quantity.T, Quantity.x),

      epsilon_rhoT(Quantity.epsilon, Quantity.rho, Quantity.T),
      epsilon_ph(Quantity.epsilon, Quantity.p, Quantity.h),
      epsilon_ps(Quantity.epsilon, Quantity.p, Quantity.s),
      epsilon_pT(Quantity.epsilon, Quantity.p, Quantity.T),
      epsilon_hs(Quantity.epsilon, Quantity.h, Quantity.s),

      eta_rhoT(Quantity.eta, Quantity.rho, Quantity.T),
      eta_ph(Quantity.eta, Quantity.p, Quantity.h),
      eta_ps(Quantity.eta, Quantity.p, Quantity.s),
      eta_pT(Quantity.eta, Quantity.p, Quantity.T),
      eta_hs(Quantity.eta, Quantity.h, Quantity.s),

      alphaV_ph(Quantity.alphaV, Quantity.p, Quantity.h),
      alphaV_ps(Quantity.alphaV, Quantity.p, Quantity.s),
      alphaV_pT(Quantity.alphaV, Quantity.p, Quantity.T),
      alphaV_hs(Quantity.alphaV, Quantity.h, Quantity.s),

      kappaT_ph(Quantity.kappaT, Quantity.p, Quantity.h),
      kappaT_ps(Quantity.kappaT, Quantity.p, Quantity.s),
      kappaT_pT(Quantity.kappaT, Quantity.p, Quantity.T),
      kappaT_hs(Quantity.kappaT, Quantity.h, Quantity.s),

      nu_rhoT(Quantity.nu, Quantity.rho, Quantity.T),
      nu_ph(Quantity.nu, Quantity.p, Quantity.h),
      nu_ps(Quantity.nu, Quantity.p, Quantity.s),
      nu_pT(Quantity.nu, Quantity.p, Quantity.T),
      nu_hs(Quantity.nu, Quantity.h, Quantity.s),

      Pr_ph(Quantity.Pr, Quantity.p, Quantity.h),
      Pr_ps(Quantity.Pr, Quantity.p, Quantity.s),
      Pr_pT(Quantity.Pr, Quantity.p, Quantity.T),
      Pr_hs(Quantity.Pr, Quantity.h, Quantity.s),

      p_hs(Quantity.p, Quantity.h, Quantity.s),

      /**
       * These take three inputs, with the wavelength always last, so `process` reads `values[2]`
       * only for this group.
       */
      n_rhoTlambda(Quantity.n, Quantity.rho, Quantity.T, Quantity.wl),
      n_phlambda(Quantity.n, Quantity.p, Quantity.h, Quantity.wl),
      n_pslambda(Quantity.n, Quantity.p, Quantity.s, Quantity.wl),
      n_pTlambda(Quantity.n, Quantity.p, Quantity.T, Quantity.wl),
      n_hslambda(Quantity.n, Quantity.h, Quantity.s, Quantity.wl),

      /**
       * Single-argument functions: the block then shows one port, and `process` uses only
       * `values[0]`.
       */
      psat_T(Quantity.p_sat, Quantity.T),
      Tsat_p(Quantity.T_sat, Quantity.p),

      h_ps(Quantity.h, Quantity.p, Quantity.s),
      h_pT(Quantity.h, Quantity.p, Quantity.T),
      h_px(Quantity.h, Quantity.p, Quantity.x),
      h_Tx(Quantity.h, Quantity.T, Quantity.x),

      s_ph(Quantity.s, Quantity.p, Quantity.h),
      s_pT(Quantity.s, Quantity.p, Quantity.T),
      s_px(Quantity.s, Quantity.p, Quantity.x),
      s_Tx(Quantity.s, Quantity.T, Quantity.x),

      u_ph(Quantity.u, Quantity.p, Quantity.h),
      u_ps(Quantity.u, Quantity.p, Quantity.s),
      u_pT(Quantity.u, Quantity.p, Quantity.T),
      u_hs(Quantity.u, Quantity.h, Quantity.s),

      cp_ph(Quantity.cp, Quantity.p, Quantity.h),
      cp_ps(Quantity.cp, Quantity.p, Quantity.s),
      cp_pT(Quantity.cp, Quantity.p, Quantity.T),
      cp_hs(Quantity.cp, Quantity.h, Quantity.s),

      cv_ph(Quantity.cv, Quantity.p, Quantity.h),
      cv_ps(Quantity.cv, Quantity.p, Quantity.s),
      cv_pT(Quantity.cv, Quantity.p, Quantity.T),
      cv_hs(Quantity.cv, Quantity.h, Quantity.s),

      v_ph(Quantity.v, Quantity.p, Quantity.h),
      v_ps(Quantity.v, Quantity.p, Quantity.s),
      v_pT(Quantity.v, Quantity.p, Quantity.T),
      v_px(Quantity.v, Quantity.p, Quantity.x),
      v_hs(Quantity.v, Quantity.h, Quantity.s),
      v_Tx(Quantity.v, Quantity.T, Quantity.x),

      w_ph(Quantity.w, Quantity.p, Quantity.h),
      w_ps(Quantity.w, Quantity.p, Quantity.s),
      w_pT(Quantity.w, Quantity.p, Quantity.T),
      w_hs(Quantity.w, Quantity.h, Quantity.s),

      /**
       * Surface tension can be had from either pressure or temperature alone, so there are two
       * one-port variants.
       */
      sigma_p(Quantity.sigma, Quantity.p),
      sigma_T(Quantity.sigma, Quantity.T),

      T_ph(Quantity.T, Quantity.p, Quantity.h),
      T_ps(Quantity.T, Quantity.p, Quantity.s),
      T_hs(Quantity.T, Quantity.h, Quantity.s),

      kappa_ph(Quantity.kappa, Quantity.p, Quantity.h),
      kappa_ps(Quantity.kappa, Quantity.p, Quantity.s),
      kappa_pT(Quantity.kappa, Quantity.p, Quantity.T),
      kappa_hs(Quantity.kappa, Quantity.h, Quantity.s),

      lambda_rhoT(Quantity.lambda, Quantity.rho, Quantity.T),
      lambda_ph(Quantity.lambda, Quantity.p, Quantity.h),
      lambda_ps(Quantity.lambda, Quantity.p, Quantity.s),
      lambda_pT(Quantity.lambda, Quantity.p, Quantity.T),
      lambda_hs(Quantity.lambda, Quantity.h, Quantity.s),

      x_ph(Quantity.x, Quantity.p, Quantity.h),
      x_ps(Quantity.x, Quantity.p, Quantity.s),
      x_hs(Quantity.x, Quantity.h, Quantity.s),
      x_Ts(Quantity.x, Quantity.T, Quantity.s);

      /**
       * Output quantity; it sets the result's signal quantity and unit and the symbol drawn at the
       * block's right edge.
       */
      final Quantity OUT;
      /**
       * Ordered argument quantities; the array length is the port count, which is 1, 2 or 3 across
       * the constants shown.
       */
      final Quantity[] ARG;

      Function(Quantity out, Quantity... arg) {
         OUT = out;
         ARG = arg;
      }

      /**
       * Shortens the output's long name so it fits under the icon, applying the replacements in
       * sequence on the text from `Quantity.toString`. Examples: "saturation pressure" becomes
       * "sat.pressure", "specific Gibbs free energy" becomes "Gibbs free energy", and "speed of
       * sound" becomes " snd.speed". Because each replace works on the result of the one before,
       * changing the order can change the outcome when patterns overlap.
       */
      String getLabel() {
         return OUT.toString()
                 .replace("capacity", "cap.")
                 .replace("conductivity", "cond.")
                 .replace("cubic expansion coefficient", "exp.coef.")
                 .replace("dielectric constant", "diel.const.")
                 .replace("diffusivity", "diff.")
                 .replace("dynamic ", "dyn.")
                 .replace("internal ", " int.")
                 .replace("isobaric ", "")
                 .replace("isothermal compressibility", "compres.")
                 .replace("isochoric ", "")
                 .replace("kinematic ", "kin.")
                 .replace(" number", "")
                 .replace("refractive ", "refr.")
                 .replace("saturation ", "sat.")
                 .replace("specific ", "")
                 .replace("speed of sound", " snd.speed")
                 .replace("surface ", "surf.")
                 .replace("temperature", "temp.")
                 .replace("thermal ", " ther.")
                 .replace("vapour fraction", "vap.frac.")
                 .replace("viscosity", "visc.");
      }

      /**
       * Builds the text shown in the function list and tooltip as "output (arg0, arg1, ...)". For
       * `psat_T` that is "saturation pressure (" followed by the temperature's text and ")". Every
       * constant has at least one argument, so `ARG[0]` exists.
       */
      @Override
      public String toString() {
         String out = OUT + " (" + ARG[0];
         for (int i = 1; i < ARG.length; i++) {
            out += ", " + ARG[i];
         }

         out += ")";
         return out;
      }
   }

   /**
    * Bridges three vocabularies for one physical quantity: IF97's own quantity names, the signal
    * package's quantity and unit types, and the short symbol used for port IDs and labels.
    */
   enum Quantity {

      /**
       * Most constant names equal an `IF97.Quantity` constant name, which `getIF97Quantity` relies
       * on in its default branch; `wl` is the wavelength argument of the refractive-index
       * functions.
       */
      rho, epsilon, eta, alphaV, kappaT, nu, Pr, p, n, p_sat, T_sat, h,
      s, g, f, u, cp, cv, v, w, sigma, T, kappa, lambda, x, wl;

      /**
       * Maps to the quantity the IF97 library uses, which in turn picks the unit from its unit
       * system.
       */
      IF97.Quantity getIF97Quantity() {
         switch (this) {
            // The only spelling difference: IF97's constant is `alphav`, so `valueOf(name())`
            // would not find it.
            case alphaV:
               return IF97.Quantity.alphav;

            // Saturation pressure and temperature are ordinary pressure and temperature to IF97,
            // so they take the same units.
            case p_sat:
               return IF97.Quantity.p;

            case T_sat:
               return IF97.Quantity.T;

            // The wavelength argument corresponds to IF97's `lambdaL`; plain `lambda` here means
            // thermal conductivity and falls to the default branch.
            case wl:
               return IF97.Quantity.lambdaL;

            // `Enum.valueOf` throws `IllegalArgumentException` if no IF97 constant has this name,
            // so a new constant here must either match an IF97 name or get its own case.
            default:
               return IF97.Quantity.valueOf(name());
         }
      }

      /**
       * Gives the signal quantity stamped on the output signal and used by `toString` for the
       * readable name.
       */
      Signal.Quantity getSignalQuantity() {
         switch (this) {
            case rho:
               return Signal.Quantity.DENSITY;

            case epsilon:
               return Signal.Quantity.DIELECTRIC_CONSTANT;

            case eta:
               return Signal.Quantity.DYNAMIC_VISCOSITY;

            case alphaV:
               return Signal.Quantity.ISOBARIC_CUBIC_EXPANSION_COEFFICIENT;

            case kappaT:
               return Signal.Quantity.ISOTHERMAL_COMPRESSIBILITY;

            case nu:
               return Signal.Quantity.KINEMATIC_VISCOSITY;

            case Pr:
               return Signal.Quantity.PRANDTL_NUMBER;

            // Pressure and saturation pressure are the same kind of signal, so a
            // saturation-pressure result can feed any port expecting pressure.
            case p:
            case p_sat:
               return Signal.Quantity.PRESSURE;

            case n:
               return Signal.Quantity.REFRACTIVE_INDEX;

            case T:
            case T_sat:
               return Signal.Quantity.TEMPERATURE;

            case h:
               return Signal.Quantity.SPECIFIC_ENTHALPY;

            case s:
               return Signal.Quantity.SPECIFIC_ENTROPY;

            // The free energies have no dedicated signal quantity, so they are tagged OTHER;
            // `toString` names them itself instead of going through this mapping.
            case g:
            case f:
               return Signal.Quantity.OTHER;

            case u:
               return Signal.Quantity.SPECIFIC_INTERNAL_ENERGY;

            case cp:
               return Signal.Quantity.SPECIFIC_ISOBARIC_HEAT_CAPACITY;

            case cv:
               return Signal.Quantity.SPECIFIC_ISOCHORIC_HEAT_CAPACITY;

            case v:
               return Signal.Quantity.SPECIFIC_VOLUME;

            case w:
               return Signal.Quantity.VELOCITY;

            case sigma:
               return Signal.Quantity.SURFACE_TENSION;

            case kappa:
               return Signal.Quantity.THERMAL_DIFFUSIVITY;

            case lambda:
               return Signal.Quantity.THERMAL_CONDUCTIVITY;

            case x:
               return Signal.Quantity.VAPOUR_FRACTION;

            case wl:
               return Signal.Quantity.WAVELENGTH;

            // Reached only by a constant without a case above; all constants listed in this enum
            // are covered.
            default:
               throw new AssertionError("Unsupported quantity: " + this);
         }
      }

      /**
       * Asks the block's IF97 unit system for the unit text of this quantity and turns it into a
       * signal unit. Because it reads the live unit system, the result changes whenever the user
       * switches unit systems, and so do the conversions in `process`.
       */
      Signal.Unit getSignalUnit(IF97 if97) {
         IF97.Quantity quantity = getIF97Quantity();
         String unit = if97.getUnitSystem().getUnit(quantity);
         // Pressures, including saturation pressure, which maps to IF97 `p`, get "(a)" appended to
         // whatever unit text the unit system returns, so the signal unit looked up is the
         // absolute-pressure variant of that unit.
         if (IF97.Quantity.p.equals(quantity)) {
            unit += "(a)";
         }

         return Signal.Unit.getUnit(unit);
      }

      /**
       * The symbol is both the port ID drawn on the block and the key `process` uses in the input
       * map. It must therefore be distinct among the arguments of any one function. That holds
       * because `lambda` only appears as an output and `wl` only as an argument, although both
       * print as "λ".
       */
      String getSymbol() {
         switch (this) {
            case rho:
               return "ρ";

            case epsilon:
               return "ε";

            case eta:
               return "η";

            case alphaV:
               return "αV";

            case kappaT:
               return "κT";

            case nu:
               return "ν";

            // Saturation values show the plain p and T symbols, since they are only ever outputs.
            case p_sat:
               return "p";

            case T_sat:
               return "T";

            case sigma:
               return "σ";

            case kappa:
               return "κ";

            // Thermal conductivity and wavelength share λ; no function has both as arguments, so
            // port IDs stay unique.
            case lambda:
            case wl:
               return "λ";

            // Latin-letter quantities such as p, h, s, T, x, cp use their enum name as the symbol.
            default:
               return name();
         }
      }

      /**
       * Readable name used in labels, the function list and output signal names; five quantities
       * have their own wording, and the rest reuse the signal quantity's text.
       */
      @Override
      public String toString() {
         switch (this) {
            case p_sat:
               return "saturation pressure";

            case T_sat:
               return "saturation temperature";

            case g:
               return "specific Gibbs free energy";

            case f:
               return "specific Helmholtz free energy";

            case w:
               return "speed of sound";

            // Delegates to the signal quantity's text; for `g` and `f` that would be OTHER's text,
            // which is why they are named above.
            default:
               return getSignalQuantity().toString();
         }
      }
   }

   /**
    * Serialization version for the `Serializable` mechanism; changing it makes previously saved
    * streams of this class unreadable.
    */
   static final long serialVersionUID = 2212L;

   /**
    * Currently selected computation, or null when the block was created or loaded without one;
    * null means no input ports and `process` only reports a warning.
    */
   private Function function;
   /**
    * One IF97 calculator per block; its unit system is the mutable state that decides the units of
    * every input conversion and of the output signal.
    */
   private final IF97 IF_97;

   /**
    * Produces a block with the engineering unit system and no function, hence no ports;
    * `readExternal` and the edit panel then set the real state.
    */
   public IF97Block() {
      this(IF97.UnitSystem.ENGINEERING, null);
   }

   /**
    * Every other constructor and `copy` go through here; the IF97 object must exist before
    * `setFunction`, whose port layout only depends on the function but whose later unit lookups
    * need `IF_97`.
    */
   IF97Block(IF97.UnitSystem unitSystem, Function function) {
      // The block's icon is an 80 by 60 rectangle; port spacing and the label drawn at y+55 in
      // `paintIcon` both assume roughly this height.
      super(new Rectangle(new Dimension(80, 60)));
      IF_97 = new IF97(unitSystem);
      setFunction(function);
   }

   /**
    * Rebuilds a block from the XML written by `makeElement`: "unit-system" is required and parsed
    * with `valueOf`, so an unknown name throws; "function" is optional and missing means no
    * function.
    */
   IF97Block(Element element) {
      this(IF97.UnitSystem.valueOf(element.getAttributeNS(null, "unit-system")),
              element.hasAttributeNS(null, "function")
                      ? Function.valueOf(element.getAttributeNS(null, "function"))
                      : null);
      // The ID and location can only be set after the chained constructor call, so they are read
      // here rather than passed along.
      ID = Integer.parseInt(element.getAttributeNS(null, "id"));
      setLocation(element);
   }

   /**
    * Duplicates unit system and function into a new block with the given ID; the ports are created
    * fresh by the constructor, so no connections are carried over.
    */
   @Override
   Block copy(int id) {
      IF97Block out = new IF97Block(IF_97.getUnitSystem(), function);
      out.ID = id;
      return out;
   }

   /**
    * Port changes need no reaction here because `process` reads whatever is connected each time it
    * runs.
    */
   @Override
   void firePortEvent(Port port) {
      // ignore
   }

   /**
    * Tag name that `makeElement` writes and that readers of the document must use to find this
    * block type.
    */
   @Override
   String getElementName() {
      return "if97-block";
   }

   Function getFunction() {
      return function;
   }

   /**
    * When the block reports a problem, the superclass tooltip, presumably carrying the message set
    * by `process`, takes priority. Otherwise a block outside a diagram, such as a palette entry,
    * or one without a function shows a generic title.
    */
   @Override
   public String getToolTipText() {
      switch (status) {
         case FAILURE:
         case WARNING:
            return super.getToolTipText();

         default:
            return blockDiagram == null || function == null
                           ? "Steam Tables"
                           : "IF97: " + function.toString();
      }
   }

   /**
    * Writes the attributes that the `Element` constructor reads back: id, optional function by
    * enum name, and unit system by enum name, plus a bounds child. Names rather than ordinals are
    * stored, so reordering the enums doesn't break saved XML.
    */
   @Override
   Element makeElement(Document document) {
      Element out = document.createElementNS(
              "http://www.zenvitix.com/ns/2009/HumEngLib", getElementName());

      out.setAttributeNS(null, "id", Integer.toString(ID));
      // Marks "id" as an ID attribute so the document can find this element by its ID.
      out.setIdAttributeNS(null, "id", true);
      // No attribute is written for a missing function; the reading constructor turns its absence
      // back into null.
      if (function != null) {
         out.setAttributeNS(null, "function", function.name());
      }
      out.setAttributeNS(null, "unit-system", IF_97.getUnitSystem().name());

      out.appendChild(makeBoundsElement(document));
      return out;
   }

   /**
    * Draws the port labels on the left, a large "IF97" in the middle, and, when a function is set,
    * the output symbol at the right and the shortened output name at the bottom.
    */
   @Override
   public void paintIcon(Component component, Graphics graphics, int x, int y) {
      super.paintIcon(component, graphics, x, y);
      // Works on a copy of the graphics context so the colour, hints and font set here don't leak
      // to the caller; the copy is released at the end.
      Graphics2D g = (Graphics2D) graphics.create();
      g.setColor(component.getForeground());
      g.setRenderingHints(Skin.RENDERING_HINTS);

      Rectangle bounds = getBounds();
      // With no function the count is zero, so the port-label loop below draws nothing.
      float nArg = function == null ? 0f : function.ARG.length;
      // Each argument gets an equal horizontal slice of the height, and its label sits in the
      // middle of that slice. Example: height 60 with two arguments gives dy 30, so label
      // baselines lie near y+15 and y+45, lifted by a fraction of the font size.
      float dy = bounds.height / nArg;
      float y0 = y + font.getSize2D() / 2.5f + dy / 2f;
      float d = font.getSize2D() / 2.5f;

      g.setFont(font);
      // Labels come from the actual port IDs, which `setFunction` set to the argument symbols in
      // the same order.
      for (int i = 0; i < nArg; i++) {
         g.drawString(PORTS.get(i).getID(), x + d, y0 + dy * i);
      }

      // The title uses twice the default font size and is centred by half its visible width, with
      // a fraction of the ascent added so it sits around the centre line.
      TextLayout textLayout = new TextLayout("IF97",
              new Font("Dialog", Font.PLAIN, DEFAULT_FONT_SIZE * 2),
              g.getFontRenderContext());
      textLayout.draw(g, (float) getCenterX()
              - textLayout.getVisibleAdvance() / 2f,
              (float) getCenterY()
                      + textLayout.getAscent() / 2.5f);

      // The output symbol is right-aligned at mid-height, the side where the block's result
      // leaves.
      if (function != null) {
         String label = function.OUT.getSymbol();
         g.drawString(label,
                 bounds.x + bounds.width - d - g.getFontMetrics().stringWidth(label),
                 y + d + bounds.height / 2);

         // The shortened name from `getLabel` is centred horizontally 55 pixels below the top,
         // near the bottom of a 60-pixel-high block.
         label = function.getLabel();
         g.drawString(label,
                 getCenterX() - g.getFontMetrics().stringWidth(label) / 2f,
                 y + 55);
      }

      g.dispose();
   }

   /**
    * Builds the editor: a top row with the unit system chooser, a unit summary and a help button,
    * and below it a scrolling list of all functions. Both controls write straight into the block
    * and then call `fireEdit`.
    */
   @Override
   void populateEditPanel(final JPanel panel) {
      IF97.UnitSystem unitSystem = IF_97.getUnitSystem();

      // Only these three unit systems are offered; a block already set to IMPERIAL keeps it until
      // the user picks another one here.
      IF97.UnitSystem[] unitSystems = {IF97.UnitSystem.DEFAULT,
         IF97.UnitSystem.ENGINEERING, IF97.UnitSystem.SI};

      final JLabel unitLabel = new JLabel();

      // Refreshes the unit summary from the current function and unit system; it does nothing
      // without a function, leaving the label's previous text. Both the combo and the list call it
      // after changing state, so the label never lags behind.
      final ActionListener unitListener = event -> {
         if (function == null) {
            return;
         }

         String out = "";
         for (Quantity quantity : function.ARG) {
            // A dimensionless quantity has an empty unit text; "-" keeps the slot visible in the
            // summary.
            String unit = quantity.getSignalUnit(IF_97).toString();
            if (unit.isEmpty()) {
               unit = "-";
            }

            // Each pass prepends ", " to every unit. For two arguments with units A and B, `out`
            // grows from "" to ", A" to ", A, B".
            out = String.format("%s, %s", out, unit);
         }

         String unit = function.OUT.getSignalUnit(IF_97).toString();
         if (unit.isEmpty()) {
            unit = "-";
         }

         // Drops the leading ", " and adds the output, giving for that example "[A, B] → [C]".
         // Every function has at least one argument, so `out` is at least two characters long.
         out = "[" + out.substring(2) + "] → [" + unit + "]";
         unitLabel.setText(out);
      };

      final JComboBox<IF97.UnitSystem> unitCombo
              = new JComboBox<>(unitSystems);
      // Switching the unit system changes how inputs are converted and what unit the output
      // carries, so the summary is redone and an edit is reported for the diagram to react to.
      unitCombo.addActionListener(event -> {
         IF_97.setUnitSystem((IF97.UnitSystem) unitCombo.getSelectedItem());
         unitListener.actionPerformed(null);
         fireEdit();
      });
      unitCombo.setFocusable(false);

      // IMPERIAL is not among the combo's items, so it is not selected here and the combo keeps
      // its initial item.
      if (!IF97.UnitSystem.IMPERIAL.equals(unitSystem)) {
         unitCombo.setSelectedItem(unitSystem);
      }

      // A read-only HTML pane showing a link; its hyperlink listener opens the link in the system
      // browser.
      JEditorPane editorPane = new JEditorPane("text/html",
              "<html><a href='https://www.if97.software'>"
              + "www.if97.software"
              + "</a></html>");
      editorPane.addHyperlinkListener(
              (HyperlinkEvent e) -> {
                 // Only a click, not hovering, opens the link, and only where the platform offers
                 // a desktop at all.
                 if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED
                         && Desktop.isDesktopSupported()) {
                    Desktop desktop = Desktop.getDesktop();
                    // Some desktops lack a browser action; the click is then ignored rather than
                    // throwing.
                    if (!desktop.isSupported(Desktop.Action.BROWSE)) {
                       return;
                    }

                    try {
                       // Errors while building the URI or launching the browser are swallowed, so
                       // a failed click has no effect on the editor.
                       desktop.browse(e.getURL().toURI());
                    } catch (URISyntaxException | IOException ignore) {
                    }
                 }
              }
      );
      // The pane blends into the panel: transparent, not editable and not focusable, so it behaves
      // like a label with a link.
      editorPane.setBackground(Skin.transparent);
      editorPane.setEditable(false);
      editorPane.setFocusable(false);
      editorPane.setOpaque(false);

      // The help action opens the application's help on the topic named "steam tables block".
      JButton helpButton = new AbstractStandardAction(AbstractStandardAction.Type.HELP) {
         @Override
         public void actionPerformed(ActionEvent event) {
            SignalMeta.showHelp("steam tables block");
         }
      }.makeButton();

      helpButton.setFocusable(false);
      // Fixes the button to a 30 by 30 square so it lines up with the other controls in the top
      // row.
      helpButton.setPreferredSize(new Dimension(30, 30));

      final JPanel topPanel = new JPanel();
      topPanel.setOpaque(false);
      topPanel.add(new JLabel("unit system"));
      topPanel.add(unitCombo);
      topPanel.add(unitLabel);
      topPanel.add(helpButton);

      // Lists every `Function` constant in declaration order, so a constant's ordinal equals its
      // row index, which the scroll code below depends on.
      final JList<IF97Block.Function> functionList
              = new JList<>(Function.values());
      // A prototype value makes the list size every cell like this entry, giving a fixed cell
      // height and a width based on this one entry instead of measuring all entries.
      functionList.setPrototypeCellValue(Function.alphaV_hs);
      // A new selection rebuilds the ports through `setFunction`, which may remove connections
      // beyond the new argument count, then refreshes the unit summary and reports the edit.
      functionList.addListSelectionListener((ListSelectionEvent e) -> {
         setFunction(functionList.getSelectedValue());
         unitListener.actionPerformed(null);
         fireEdit();
      });
      functionList.setLayoutOrientation(JList.VERTICAL);
      functionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      functionList.setVisibleRowCount(20);
      // Selecting the current function goes through the listener above, which among other things
      // fills the unit summary when the panel opens; `true` asks the list to scroll to it.
      functionList.setSelectedValue(function, true);

      // Widens the viewport by 25 pixels so the vertical scrollbar doesn't hide the end of the
      // longest entries; 20 visible rows set its height.
      Dimension size = functionList.getPreferredScrollableViewportSize();
      size.setSize(size.width + 25, size.height);
      JScrollPane functionScroll = new JScrollPane(functionList);
      functionScroll.setPreferredSize(size);
      // Scrolls again by computing the row's top as ordinal times the fixed cell height, since the
      // list may not have a size yet when `setSelectedValue` scrolls.
      if (function != null) {
         int y = function.ordinal()
                 * functionList.getFixedCellHeight();
         functionScroll.getViewport().scrollRectToVisible(
                 new Rectangle(0, y, 0, 0));
      }

      // The caller's panel gets a titled border and a border layout: settings on top, function
      // list filling the rest.
      panel.setBorder(Skin.getBorder("IAPWS-IF97 Steam Tables"));
      panel.setLayout(new BorderLayout());
      panel.setOpaque(false);
      panel.add(topPanel, BorderLayout.PAGE_START);
      panel.add(functionScroll, BorderLayout.CENTER);

      // Asks for focus on the list so keyboard navigation works right away once the panel is
      // shown.
      functionList.requestFocusInWindow();
   }

   /**
    * Computes the selected property for the connected inputs. It returns a scalar when no input is
    * a signal and a time signal otherwise. Each invalid setup returns null with a warning status
    * and message, and each out-of-range sample becomes NaN.
    */
   @Override
   Data process(List<Data> input) {
      // Without a function there is nothing to compute and no ports, so the block only reports why
      // it has no output.
      if (function == null) {
         status = Status.WARNING;
         message = "No function selected.";
         return null;
      }

      // The input list size must match the argument count exactly; with fewer or more inputs no
      // lookup by symbol is attempted.
      if (input.size() < function.ARG.length) {
         status = Status.WARNING;
         message = "Not enough inputs connected.";
         return null;
      }

      if (input.size() > function.ARG.length) {
         status = Status.WARNING;
         message = "Too many inputs connected.";
         return null;
      }

      // One row per argument. A row is built either as a one-element scalar while no signal has
      // been seen, or as one value per time stamp. Once the first signal arrives, every row has
      // the length of `t`.
      double[][] values = new double[function.ARG.length][];
      // A one-element array that stands for "no signal yet"; it also sizes scalar rows at length 1
      // and, at the end, selects a scalar result.
      long[] t = {-1};
      // Per-argument names: a signal's own name or a scalar's decimal text, later joined into the
      // output signal's name.
      String[] names = new String[function.ARG.length];
      // Output quantity and unit come from the function's output and the current unit system, so
      // the result is already in the units the user chose.
      Signal.Quantity quantity = function.OUT.getSignalQuantity();
      Signal.Unit unit = function.OUT.getSignalUnit(IF_97);

      Signal signal;
      String key;
      Data data;

      // Connected inputs keyed by port ID, which `setFunction` set to the argument symbols.
      Map<String, Data> inputMap = getInputMap(input);

      for (int i = 0; i < function.ARG.length; i++) {
         // Looks up each argument by its symbol, so the mapping from input to IF97 parameter
         // follows `ARG` order, not the order of the input list.
         key = function.ARG[i].getSymbol();
         data = inputMap.get(key);

         // A signal input is converted into the unit IF97 expects for that argument in the current
         // unit system, for example a temperature signal into whatever temperature unit that
         // system uses.
         if (data.containsSignal()) {
            Signal.Unit argUnit = function.ARG[i].getSignalUnit(IF_97);
            // Unconvertible units, such as a temperature wired into a pressure port, stop
            // processing with a warning naming both sides.
            if (!data.SIGNAL.canConvertTo(argUnit)) {
               status = Status.WARNING;
               message = "Can't convert: " + data.SIGNAL + " to: " + argUnit;
               return null;
            }

            signal = data.SIGNAL.convertTo(argUnit);
            names[i] = signal.getName();

            // `t.length` distinguishes a first signal from later ones; once `t` holds a signal's
            // time stamps it is used for all following arguments.
            switch (t.length) {
               case 1: // t[] not yet set

                  t = signal.getTime();
                  // The arguments before this first signal were scalars stored with one
                  // element. Each is widened to the signal's length by repeating its value, so
                  // they line up sample for sample.
                  for (int k = 0; k < i; k++) {
                     double value = values[k][0];
                     values[k] = new double[t.length];
                     Arrays.fill(values[k], value);
                  }
                  break;

               // A later signal with the very same time stamps is simply used as is by the
               // assignment after this switch.
               default:

                  long[] thisTime = signal.getTime();
                  // When two signals have different time stamps, all arguments so far are
                  // resampled onto the time base from Signal.getCommonTime. Afterwards values[0]
                  // to values[i] have the same length as the new t.
                  if (!Arrays.equals(t, thisTime)) {
                     // The common time base may differ in length from both signals, so the current
                     // row is allocated anew to match.
                     t = Signal.getCommonTime(t, thisTime);
                     values[i] = new double[t.length];
                     for (int k = 0; k < i; k++) {
                        Quantity prevQty = function.ARG[k];
                        Data prevData = inputMap.get(prevQty.getSymbol());
                        // Each earlier argument is rebuilt according to its kind: signals are
                        // sampled at every new time stamp, and scalars are repeated to the new
                        // length.
                        if (prevData.containsSignal()) {
                           // Earlier signals are fetched from the input map and converted again,
                           // because their stored values belonged to the old time base.
                           Signal prevSignal = prevData.SIGNAL.convertTo(
                                   prevQty.getSignalUnit(IF_97));
                           values[k] = new double[t.length];
                           for (int j = 0; j < t.length; j++) {
                              values[k][j] = prevSignal.getValue(t[j]);
                           }
                        } else if (prevData.containsScalar()) {
                           values[k] = new double[t.length];
                           Arrays.fill(values[k], prevData.SCALAR);
                        }
                     }

                     // The current signal is sampled on the new time base the same way.
                     for (int j = 0; j < t.length; j++) {
                        values[i][j] = signal.getValue(t[j]);
                     }
                     // Skips the plain copy below, which would put back this signal's own samples
                     // on the old time base.
                     continue;
                  }
            }

            // Signals that already share the time base contribute their samples directly.
            values[i] = signal.getValues();

         } else if (data.containsScalar()) {
            // A scalar is repeated to the current length of `t`. Before any signal that is one
            // element; after a signal it is one per time stamp. Example: scalar 5 for p, then a
            // three-sample h signal gives first {5}, which the first-signal branch widens to {5,
            // 5, 5}.
            values[i] = new double[t.length];
            Arrays.fill(values[i], data.SCALAR);
            // A scalar has no name of its own, so its value stands in the output name, e.g. 5.0
            // becomes "5.0".
            names[i] = Double.toString(data.SCALAR);
         }
      }

      // The output name reads like `Function.toString` but with the actual inputs. For example
      // `rho_ph` fed by a scalar 5 and a signal named H gives "<density text> (5.0, H)".
      String name = function.OUT + " (" + names[0];
      for (int i = 1; i < names.length; i++) {
         name += ", " + names[i];
      }
      name += ")";

      // Each case loops over all samples and calls the IF97 method whose parameters follow `ARG`
      // order. It writes each result back into `values[0]`, which is safe because sample i of row
      // 0 is read before it is replaced and never read again. An `OutOfRangeException` only turns
      // that sample into NaN, so one bad point doesn't lose the whole signal.
      switch (function) {
         case rho_ph:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  // Pressure is argument 0 and enthalpy argument 1, matching `rho_ph(Quantity.rho,
                  // Quantity.p, Quantity.h)`; every two-argument case follows this same order.
                  values[0][i] = IF_97.densityPH(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case rho_ps:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.densityPS(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case rho_pT:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.densityPT(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case rho_px:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.densityPX(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case rho_hs:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.densityHS(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case rho_Tx:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.densityTX(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case epsilon_rhoT:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.dielectricConstantRhoT(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case epsilon_ph:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.dielectricConstantPH(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case epsilon_ps:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.dielectricConstantPS(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case epsilon_pT:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.dielectricConstantPT(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case epsilon_hs:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.dielectricConstantHS(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case eta_rhoT:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.dynamicViscosityRhoT(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case eta_ph:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.dynamicViscosityPH(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case eta_ps:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.dynamicViscosityPS(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case eta_pT:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.dynamicViscosityPT(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case eta_hs:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.dynamicViscosityHS(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case alphaV_ph:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.isobaricCubicExpansionCoefficientPH(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case alphaV_ps:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.isobaricCubicExpansionCoefficientPS(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case alphaV_pT:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.isobaricCubicExpansionCoefficientPT(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case alphaV_hs:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.isobaricCubicExpansionCoefficientHS(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case kappaT_ph:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.compressibilityPH(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case kappaT_ps:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.compressibilityPS(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case kappaT_pT:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.compressibilityPT(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case kappaT_hs:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.compressibilityHS(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case nu_rhoT:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.kinematicViscosityRhoT(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case nu_ph:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.kinematicViscosityPH(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case nu_ps:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.kinematicViscosityPS(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case nu_pT:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.kinematicViscosityPT(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case nu_hs:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.kinematicViscosityHS(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case Pr_ph:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.PrandtlPH(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case Pr_ps:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.PrandtlPS(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case Pr_pT:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.PrandtlPT(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case Pr_hs:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.PrandtlHS(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case p_hs:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.pressureHS(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         // The refractive-index cases pass a third row, the wavelength, which exists only because
         // these functions have three arguments.
         case n_rhoTlambda:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.refractiveIndexRhoTLambda(
                          values[0][i], values[1][i], values[2][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case n_phlambda:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.refractiveIndexPHLambda(
                          values[0][i], values[1][i], values[2][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case n_pslambda:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.refractiveIndexPSLambda(
                          values[0][i], values[1][i], values[2][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case n_pTlambda:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.refractiveIndexPTLambda(
                          values[0][i], values[1][i], values[2][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case n_hslambda:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.refractiveIndexHSLambda(
                          values[0][i], values[1][i], values[2][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         // Single-argument cases read only row 0; no other rows were allocated for them.
         case psat_T:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.saturationPressureT(values[0][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case Tsat_p:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.saturationTemperatureP(values[0][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case h_ps:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.specificEnthalpyPS(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case h_pT:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.specificEnthalpyPT(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case h_px:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.specificEnthalpyPX(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case h_Tx:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.specificEnthalpyTX(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case s_ph:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.specificEntropyPH(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case s_pT:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.specificEntropyPT(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case s_px:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.specificEntropyPX(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case s_Tx:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.specificEntropyTX(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case u_ph:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.specificInternalEnergyPH(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case u_ps:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.specificInternalEnergyPS(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case u_pT:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.specificInternalEnergyPT(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case u_hs:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.specificInternalEnergyHS(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case cp_ph:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.isobaricHeatCapacityPH(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case cp_ps:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.isobaricHeatCapacityPS(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case cp_pT:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.isobaricHeatCapacityPT(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case cp_hs:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.isobaricHeatCapacityHS(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case cv_ph:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.isochoricHeatCapacityPH(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case cv_ps:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.isochoricHeatCapacityPS(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case cv_pT:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.isochoricHeatCapacityPT(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case cv_hs:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.isochoricHeatCapacityHS(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case v_ph:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.specificVolumePH(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case v_ps:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.specificVolumePS(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case v_pT:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.specificVolumePT(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case v_px:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.specificVolumePX(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case v_hs:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.specificVolumeHS(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case v_Tx:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.specificVolumeTX(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case w_ph:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.speedOfSoundPH(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case w_ps:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.speedOfSoundPS(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case w_pT:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.speedOfSoundPT(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case w_hs:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.speedOfSoundHS(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         // Surface tension from pressure or from temperature alone, with the same per-sample NaN
         // handling as the other cases.
         case sigma_p:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.surfaceTensionP(values[0][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case sigma_T:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.surfaceTensionT(values[0][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case T_ph:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.temperaturePH(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case T_ps:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.temperaturePS(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case T_hs:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.temperatureHS(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case kappa_ph:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.thermalDiffusivityPH(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case kappa_ps:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.thermalDiffusivityPS(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case kappa_pT:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.thermalDiffusivityPT(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case kappa_hs:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.thermalDiffusivityHS(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case lambda_rhoT:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.thermalConductivityRhoT(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case lambda_ph:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.thermalConductivityPH(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case lambda_ps:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.thermalConductivityPS(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case lambda_pT:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.thermalConductivityPT(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case lambda_hs:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.thermalConductivityHS(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case x_ph:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.vapourFractionPH(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case x_ps:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.vapourFractionPS(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         case x_hs:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.vapourFractionHS(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         // Vapour fraction from temperature and entropy, the only function with the T, s argument
         // pair.
         case x_Ts:
            for (int i = 0; i < values[0].length; i++) {
               try {
                  values[0][i] = IF_97.vapourFractionTS(values[0][i], values[1][i]);
               } catch (OutOfRangeException exception) {
                  values[0][i] = Double.NaN;
               }
            }
            break;

         // Every current `Function` constant has a case above, so this fires only for a constant
         // added to the enum without a matching case here.
         default:
            throw new AssertionError("Unsupported function: " + function);
      }

      // `t` still having length 1 means no input was a signal, so the single computed value is
      // returned as a scalar.
      switch (t.length) {
         case 1:
            return new Data(values[0][0]);

         default:
            // Otherwise the results, time stamps, output quantity, unit and composed name form the
            // output signal.
            return new Data(new Signal(t, values[0], quantity, unit, name));
      }
   }

   /**
    * Reads what `writeExternal` wrote, in the same order and with the same types: the superclass
    * part, then the unit system ordinal as a byte, then the function ordinal as an int, with -1
    * for none.
    */
   @Override
   public void readExternal(ObjectInput in)
           throws IOException, ClassNotFoundException {
      super.readExternal(in);

      int unitSystemIdx = in.readByte();
      int functionIndex = in.readInt();

      // Ordinals index straight into `values()`, so reordering or inserting enum constants changes
      // what previously saved streams decode to.
      IF97.UnitSystem unitSystem = IF97.UnitSystem.values()[unitSystemIdx];
      IF_97.setUnitSystem(unitSystem);

      // The field is assigned directly here rather than through `setFunction`, so the port list is
      // not rebuilt by this method.
      function = functionIndex < 0 ? null : Function.values()[functionIndex];
   }

   /**
    * Sets the function and reshapes the port list to match it: it removes surplus ports and their
    * connections, renames and moves the ports that stay, and appends missing ones. It is final, so
    * the call from the constructor can't reach a subclass override.
    */
   final void setFunction(Function function) {
      this.function = function;
      // Null counts as zero arguments, which removes every port.
      int nArgIn = function == null ? 0 : function.ARG.length;

      // Surplus ports are first collected and then removed in a second loop, so the list isn't
      // changed while its indexes are being walked.
      Set<Port> removals = new HashSet<>();
      for (int i = nArgIn; i < PORTS.size(); i++) {
         Port port = PORTS.get(i);
         Connection conn = port.getConnection();
         // Connections are only removed through the diagram when the block is on one; otherwise
         // the port is simply dropped.
         if (blockDiagram != null && conn != null) {
            blockDiagram.removeConnection(conn);
         }
         removals.add(port);
      }

      for (Port removal : removals) {
         PORTS.remove(removal);
      }

      // With no ports left there is no layout to compute, which also keeps the division below away
      // from zero.
      if (nArgIn == 0) {
         return;
      }

      // Spaces ports evenly down the left edge, each in the middle of its slice. Example: icon
      // height 60 with three arguments gives dy 20 and y0 10, so ports sit at y 10, 30 and 50.
      int dy = getIconHeight() / nArgIn;
      int y0 = dy / 2;
      for (int i = 0; i < nArgIn; i++) {
         String id = function.ARG[i].getSymbol();
         Point location = new Point(0, y0 + dy * i);
         // An existing port is kept and only gets a new ID and location; this method does not
         // remove its connection.
         if (i < PORTS.size()) {
            PORTS.get(i).setID(id).setLocation(location);
         } else {
            // Ports that are still missing are appended, so the port list index equals the
            // argument index.
            PORTS.add(new Port(id, location));
         }
      }
   }

   /**
    * Saves the block state after the superclass part; `readExternal` must read exactly these
    * fields in this order.
    */
   @Override
   public void writeExternal(ObjectOutput out)
           throws IOException {
      super.writeExternal(out);

      // The unit system ordinal is written as a single byte, which is enough for the few constants
      // of the enum.
      out.writeByte(IF_97.getUnitSystem().ordinal());
      // -1 encodes a missing function, since every real ordinal is zero or greater.
      out.writeInt(function == null ? -1 : function.ordinal());
   }
}
