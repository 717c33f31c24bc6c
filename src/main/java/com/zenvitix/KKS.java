/*
 * Splits a plant identification tag into a free-form prefix, a system part, an equipment-unit part
 * and an optional component part, and renders the result as tooltip text. The constructor first
 * checks the tag through isKKS, then reruns getMatcher and hands the captured regex groups to the
 * nested System, EquipmentUnit and Component constructors. Those constructors resolve the letters
 * against their own Code enums or the static component table, and they throw
 * IllegalArgumentException for letters they do not know. Shown descriptions are shortened by
 * deleting a parenthesised tail with the shared REGEX. Every instance field is final and is set
 * once in the constructor.
 */
package com.zenvitix;

import com.zenvitix.gui.ToolTip;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds one parsed tag and offers two renderings of it: getToolTipHTML returns an HTML table, and
 * getToolTipText returns column-aligned plain text. Both read only the final fields, so they give
 * the same output each time they are called on an instance.
 */
public class KKS implements ToolTip {
	/**
	 * The whole matched text after underscores were turned into hyphens and surrounding whitespace
	 * was trimmed; characters after the match are dropped. For example, "A1LAB10AP001_KP01 extra"
	 * gives "A1LAB10AP001-KP01".
	 */
	public final String TAG;
	/**
	 * Group 1, the reluctant prefix, which always holds at least one character. It is not trimmed,
	 * so leading whitespace that TAG loses stays here.
	 */
	public final String TOTAL_PLANT;
	/**
	 * Refers to the nested KKS.System class, not java.lang.System.
	 */
	public final System SYSTEM;
	public final EquipmentUnit EQUIPMENT_UNIT;
	/**
	 * Null when getMatcher had to fall back to the pattern without a component part; both tooltip
	 * builders test for null before using it.
	 */
	public final Component COMPONENT;

	/**
	 * Because the quantifier is reluctant, the engine gives this group the fewest characters that
	 * still let the rest of the pattern match. The prefix therefore ends as early as possible: in
	 * "A1LAB10AP001KP01" it is just "A".
	 */
	private static final String totalPlantPattern = "(.+?)";
	/**
	 * Groups 2 to 4: an optional single digit (an empty string, not null, when absent), one to
	 * three capital letters, and exactly two digits. Because the letter run is greedy, "LAB" is
	 * tried before "LA" or "L".
	 */
	private static final String systemPattern = "(\\d?)([A-Z]{1,3})(\\d{2})";
	/**
	 * Groups 5 to 7: one or two letters, exactly three digits and an optional letter, which is an
	 * empty string when absent. In "...AP001KP01" the optional letter first takes "K", the
	 * component part then fails on "P0", and backtracking leaves the ID empty so that "KP" goes to
	 * the component.
	 */
	private static final String equipmentUnitPattern = "([A-Z]{1,2})(\\d{3})([A-Z]?)";
	/**
	 * Groups 8 and 9: a hyphen or one of K, M, Q, X, Y, then one capital letter, then two digits.
	 * The hyphen is escaped inside the class so that it is read as a literal. Tags written with
	 * "_" reach this pattern as "-" because getMatcher replaces underscores first.
	 */
	private static final String componentPattern = "([\\-KMQXY][A-Z])(\\d{2})";
	/**
	 * The pattern is not anchored, so where a match may start depends on the caller: getMatcher
	 * uses find and isKKS uses lookingAt. The concatenation yields nine capture groups, and the
	 * constructor relies on that numbering.
	 */
	public static final Pattern PATTERN = Pattern.compile(totalPlantPattern + systemPattern + equipmentUnitPattern + componentPattern);

	/**
	 * Matches an optional single whitespace, an opening parenthesis, a greedy run and a closing
	 * parenthesis. The greedy run makes one match span from the first "(" to the last ")", so
	 * "Protection (excl. reactor protection)(free for use up to CHY)" shortens to "Protection". A
	 * text without both parentheses is left unchanged.
	 */
	private static final String REGEX = "\\s?\\(.+\\)";
	/**
	 * The static maps are built once during class initialisation, in declaration order. Each is a
	 * HashMap, so iterating one gives no particular order.
	 */
	private static final Map<String, String> SYSTEM_MAP = makeSystemMap();
	private static final Map<String, String> EQUIPMENT_UNIT_MAP = makeEquipmentUnitMap();
	/**
	 * This is the only map the shown code reads: the Component constructor checks and resolves its
	 * code here.
	 */
	private static final Map<String, String> COMPONENT_MAP = makeComponentMap();

	/**
	 * Throws IllegalArgumentException when isKKS rejects the tag. A tag that passes isKKS can
	 * still fail in the nested constructors if its letters fit the pattern but name no known code.
	 * For example, system letters "ZZ" fit [A-Z]{1,3}, but System.Code has no such constant. A
	 * null tag fails with NullPointerException inside getMatcher.
	 */
	public KKS(final String tag) {
		if (!isKKS(tag)) {
			throw new IllegalArgumentException("Invalid KKS: " + tag);
		}
		
		// getMatcher picks the same pattern as it did for isKKS. Because lookingAt already
		// succeeded at index 0, find stops at that same match, so the groups read below are the
		// ones that were validated.
		final Matcher matcher = getMatcher(tag);

		//Note: group 0 returns the entire match
		TAG = matcher.group(0).trim(); 
		// Example trace for "A1LAB10AP001KP01": group 1 is "A", groups 2 to 4 are "1", "LAB",
		// "10", groups 5 to 7 are "AP", "001", "", and groups 8 and 9 are "KP", "01".
		TOTAL_PLANT = matcher.group(1);
		// Groups 2 to 4 are passed in order as prefix digit, letters and two-digit number; group 2
		// may be an empty string.
		SYSTEM = new System(matcher.group(2), matcher.group(3), matcher.group(4));
		// Group 7 always takes part in the match, so it arrives as an empty string rather than
		// null when no ID letter follows the number.
		EQUIPMENT_UNIT = new EquipmentUnit(matcher.group(5), matcher.group(6), matcher.group(7));
		// groupCount reports how many groups the pattern defines, not how many matched: it is 9
		// for PATTERN and 7 for the fallback. It therefore tells which pattern getMatcher used,
		// and with 9 groups, groups 8 and 9 are always filled.
		COMPONENT = matcher.groupCount() < 9 ? null : new Component(matcher.group(8), matcher.group(9));
	}

	/**
	 * Returns a matcher that has already run find. Callers must check the outcome before reading
	 * groups: if neither pattern matched, the returned matcher's last search failed, and calling
	 * group on it throws IllegalStateException. The constructor calls isKKS first for this reason.
	 */
	private static Matcher getMatcher(final String tag) {
		// This replacement runs before both patterns are tried, so a component such as "_M01"
		// matches as "-M01", and TAG shows the hyphen form.
		final String code = tag.replaceAll("_", "-");
		
		// The compiled pattern is shared, and each call makes its own Matcher, so concurrent calls
		// do not share match state.
		Matcher matcher = PATTERN.matcher(code);
		
		// Fall back to a code without component part
		if (!matcher.find()) {
			// The pattern without a component is compiled anew on each call that reaches this
			// branch. With no component groups it has seven groups, which is what the
			// constructor's groupCount test detects.
			matcher = Pattern.compile(totalPlantPattern + systemPattern + equipmentUnitPattern).matcher(code);
			// The boolean result is ignored here; isKKS learns the outcome through lookingAt on
			// the returned matcher.
			matcher.find();
		}
		
		return matcher;
	}

	/**
	 * The %d conversions print PREFIX and NUMBER as plain decimals without the zero padding used
	 * by toString. Equipment number "001" therefore shows as "number 1", while
	 * EquipmentUnit.toString gives "AP001". CODE fields render as the enum constant names.
	 */
	@Override
	public String getToolTipHTML() {
		// This format opens the html and table elements without closing them. The optional
		// component row must be appended before the closing tags that are added further down.
		String out = String.format(
				"<html>" + 
				    "<table>" + 
			        "<tr><td>KKS code</td><td><code>%s</code></td></tr>" + 
			        "<tr><td>Total plant</td><td><code>%s</code></td></tr>" + 
				    "<tr><td>System</td><td><code>%s</code> number %d, prefix %d, <i>%s</i></td></tr>" + 
			        "<tr><td>Equipment unit</td><td><code>%s</code> number %d, ID %s, <i>%s</i></td></tr>",
				TAG, 
				TOTAL_PLANT, 
				SYSTEM.CODE, SYSTEM.NUMBER, SYSTEM.PREFIX, SYSTEM.SHORT_DESCRIPTION, 
				EQUIPMENT_UNIT.CODE, EQUIPMENT_UNIT.NUMBER, EQUIPMENT_UNIT.ID,  EQUIPMENT_UNIT.SHORT_DESCRIPTION
			);

		// Only tags matched by the full nine-group pattern get a component row.
		if (COMPONENT != null) {
			out += String.format("<tr><td>Component</td><td><code>%s</code> number %d, <i>%s</i></td></tr>", 
					COMPONENT.CODE, COMPONENT.NUMBER, COMPONENT.SHORT_DESCRIPTION);
		}

		// The closing tags come last, after the optional row, so the table stays well formed with
		// or without a component.
		out += "</table></html>";

		return out;
	}

	/**
	 * Builds the plain-text form, one "label value" line per part. Each part's own toString is
	 * left-justified in six columns, followed by its short description and numbers in parentheses.
	 */
	public String getToolTipText() {
		// Insertion order is kept so that the lines come out in the order they are put. The labels
		// are distinct, so no put replaces an earlier one.
		final LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

		map.put("KKS code", TAG);
		map.put("Total plant", TOTAL_PLANT);
		// Example: prefix 1, code LAB and number 10 give "1LAB10 (Feedwater piping system number
		// 10, prefix 1)". The short description has lost its parenthesised tail through REGEX.
		map.put("System", String.format("%-6s (%s number %d, prefix %d)", SYSTEM, SYSTEM.SHORT_DESCRIPTION, SYSTEM.NUMBER, SYSTEM.PREFIX));
		// The ID clause is joined into the format string itself and only when the ID is non-empty.
		// The ID is at most one capital letter, so it cannot carry a "%". Example: "AP001" is
		// padded to six columns, giving "AP001  (Pump units number 1)".
		map.put("Equipment unit", String.format("%-6s (%s number %d" + (EQUIPMENT_UNIT.ID.isEmpty() ? "" : (", ID " + EQUIPMENT_UNIT.ID)) + ")", 
				EQUIPMENT_UNIT, EQUIPMENT_UNIT.SHORT_DESCRIPTION, EQUIPMENT_UNIT.NUMBER));

		// Example: component "KP01" is padded to six columns, giving "KP01   (Pumps number 1)".
		if (COMPONENT != null) map.put("Component", String.format("%-6s (%s number %d)", COMPONENT, COMPONENT.SHORT_DESCRIPTION, COMPONENT.NUMBER));

		int maxLength = 0;		
		// With all five labels present, "Equipment unit" (14 characters) is the longest. Leaving
		// out the component label does not change the maximum.
		for (final String key : map.keySet()) maxLength = Math.max(maxLength, key.length());

		final StringBuilder toolTip = new StringBuilder();

		// Pad keys with non-breaking spaces so the values line up
		for (final String key : map.keySet()) {
			toolTip.append(key);

			// The loop runs from the label length through maxLength inclusive, so it appends
			// maxLength minus length plus one spaces, which is at least one even for the longest
			// label. With maxLength 14, "System" (6) gets 9 spaces and "Equipment unit" gets 1, so
			// every value starts in column 15.
			for (int j = key.length(); j <= maxLength; j++) toolTip.append("\u00a0");

			toolTip.append(map.get(key));
			// Every line ends with CR LF, including the last, so the returned text ends with a
			// line break.
			toolTip.append("\r\n");
		}

		return toolTip.toString();
	}

	/**
	 * Returns true only when a match begins at the first character. lookingAt resets the matcher
	 * that find already used and retries anchored at index 0. The reluctant first group can absorb
	 * any leading characters except line terminators, so a tag whose match lies after a line break
	 * fails here even though find succeeded. A true result does not guarantee that the system or
	 * equipment-unit letters name a known code.
	 */
	public static boolean isKKS(final String tag) {
		return getMatcher(tag).lookingAt();
	}

	/**
	 * Builds the lookup that the Component constructor uses to accept a code and get its
	 * description. The keys include one-character group heads such as "-" and "K" as well as
	 * two-character codes.
	 */
	private static Map<String, String> makeComponentMap() {
		final Map<String, String> map = new HashMap<String, String>();

		// Each row is a code followed by its description. The separator comments only mark the
		// start of each letter group. Each description is kept in full as Component.DESCRIPTION
		// and also stored in shortened form.
		final String[][] components = {
				{"-", 	"Electrical components"},
				{"-A", 	"Assemblies and subassemblies"},
				{"-B", 	"Transducers for non-electrical to electrical variables and vice-versa"},
				{"-C", 	"Capacitors"},
				{"-D", 	"Binary elements, delay devices, memory devices"},
				{"-E", 	"Special components"},
				{"-F", 	"Protective devices"},
				{"-G", 	"Generators, power supplies"},
				{"-H", 	"Signaling devices"},
				{"-K", 	"Relays, contactors"},
				{"-L", 	"Inductors"},
				{"-M", 	"Motors"},
				{"-N", 	"Amplifiers, controllers"},
				{"-P", 	"Measuring instruments, testing equipment"},
				{"-Q", 	"Power switchgear"},
				{"-R", 	"Resistors"},
				{"-S", 	"Switches, selectors"},
				{"-T", 	"Transformers"},
				{"-U", 	"Modulators, convertors from electrical to other electrical variables"},
				{"-V", 	"Tubes, semiconductors"},
				{"-W", 	"Transmission paths, waveguides, aerials"},
				{"-X", 	"Terminals, plugs, sockets"},
				{"-Y", 	"Electrical positioner, e.g. solenoids (not motors)"},
				{"-Z", 	"Terminations, balancing equipment, filters, limiters," +
								" cable terminations, equalizers, hybrid transformers"},
				//========================================================================
				{"K", 	"Mechanical components"},
				{"KA", "Gate valves, glove valves, dampers, cocks, rupture disks, orifices"},
				{"KB", "Gates, doors, damboards"},
				{"KC", "Heat exchangers, coolers"},
				{"KD", "Vessels/ tanks, pools, surge tanks (fluid systems)"},
				{"KE", "Turning, driving, lifting and slewing gear"},
				{"KF", "Continuous conveyors, feeders"},
				{"KJ", "Size reduction machines"},
				{"KK", "Compacting, packaging machines"},
				{"KM", "Mixers, agitators"},
				{"KN", "Compressors, blowers, fans"},
				{"KP", "Pumps"},
				{"KT", "Cleaning machines, dryers, separators, filters"},
				{"KV", "Burners, grates"},
				{"KW", "Stationary tooling and treatment machines for maintenance"},
				//========================================================================
				{"M", 	"Mechanical components"},
				{"MB", "Brakes"},
				{"MF", "Foundations"},
				{"MG", "Gearboxes"},
				{"MK", "Clutches, couplings"},
				{"MM", "Engines, not electrical"},
				{"MR", "Piping components, ductwork components"},
				{"MS", "Positioners, not electrical"},
				{"MT", "Turbines"},
				{"MU", "Transmission gear, non electrical, converters and boosters other than couplings and gearboxes"},
				//========================================================================
				{"Q",	"Instrumentation and control components (non-electrical)"},
				{"QA", "Enclosures (for I&C component protection only)"},
				{"QB", "Sensors if not structurally integral with *QP*, metering orifices"},
				{"QH", "Signaling devices"},
				{"QN", "Controllers, flybolt governor"},					
				{"QP", "Measuring instruments, testing equipment"},
				{"QR", "Instrument piping"},
				{"QS", "Condensation chambers (datum reservoir) in measuring circuits"},
				{"QT", "Thermowells and pockets for protection of sensors"},
				//========================================================================
				{"X", 	"Signal origins"},
				{"XA", "Functional group control/subgroup control"},
				{"XB", "Control interfaces"},	
				{"XC", "Closed loop control"},
				{"XD", "Reactor protection, signals in binary signal processing section"},
				{"XE", "Reactor protection, signals in analog and binary sections"},
				{"XF", "Priority control"},
				{"XG", "Binary process signals conditioned by binary signal conditioning modules"},
				{"XH", "Binary limit signals derived from analog process signals"},
				{"XJ", "Signals from non-standard areas (e.g. black box, dedicated I&C)"},
				{"XK", "Equipment unit/component protection"},
				{"XL", "Control room and control stations, signals not assigned to specific control systems (e.g. control interface tiles)"},
				{"XM", "Alarm signals"},
				{"XN", "Status display computer/criterion display"},	
				{"XP", "Supervisory computer (process computer)"},
				{"XQ", "Analog signals"},
				{"XR", "Priority control and limitation function (control other than *XC* and *XT*, *YC* and *YT*)"},
				{"XS", "Functional group control step signals"},	
				{"XT", "Turbine generator I&C, binary signals"},
				{"XU", "Higher-level dynamic individual and group alarm signals"},
				{"XW", "Hardwired alarm annunciation function"},
				//========================================================================
				{"Y", 	"Signal applications"},
				{"YA", "Functional group control/subgroup control"},
				{"YB", "Control interfaces"},	
				{"YC", "Closed loop control"},
				{"YD", "Reactor protection, signals in binary signal processing section"},
				{"YE", "Reactor protection, signals in analog and binary sections"},
				{"YF", "Priority control"},
				{"YJ", "Signal from non-standard areas (e.g. black box, dedicated I&C)"},
				{"YL", "Control room and control stations, signals not assigned to specific control systems (e.g. control interface tiles)"},
				{"YN", "Status display computer/criterion display"},	
				{"YP", "Supervisory computer (process computer)"},
				{"YQ", "Analog signals"},
				{"YR", "Priority control and limitation function (control other than *XC* and *XT*, *YC* and *YT*)"},
				{"YT", "Turbine generator I&C, binary signals"},
				{"YV", "Signal gating (protective logic, alarm logic etc.)"},
				{"YW", "Hardwired alarm annunciation function"},
				//========================================================================
				{"Z", 	"Gated signals"},
				{"ZQ", "Analog signals"}
		};

		// Element 0 becomes the key and element 1 the value. If a code appeared twice, the later
		// row's description would replace the earlier one.
		for (final String[] component : components) {
			map.put(component[0], component[1]);
		}

		// The map is created fresh and returned, and the static field is its only holder.
		return map;
	}

	/**
	 * Builds a code-to-description HashMap for equipment units in the same way as
	 * makeComponentMap. EquipmentUnit resolves its code through its nested Code enum rather than
	 * through this map, so editing one table does not change the other.
	 */
	private static Map<String, String> makeEquipmentUnitMap() {
		final Map<String, String> map = new HashMap<String, String>();
	
		// Rows pair a one- or two-letter code with its description, and a single letter heads each
		// group.
		final String[][] equipmentUnits = {
				//========================================================================
				{"A", 	"Mechanical equipment"},
				{"AA", "Valves, Dampers, etc., incl. actuators, also manual"},
				{"AB", "Isolating elements, air lock"},
				{"AC", "Heat exchangers, heat transfer surfaces"},
				{"AE", "Turning, cranes, hoists, lifts, driving, lifting and slewing gear (also manipulators)"},
				{"AF", "Continuous conveyors, feeders"},
				{"AG", "Generator units"},
				{"AH", "Heating, cooling, air conditioning units"},
				{"AJ", "Size reduction equipment, only as part of process"},
				{"AK", "Compacting and packaging equipment, only as part of process"},
				{"AM", "Mixer, agitators"},
				{"AN", "Compressor units, fans"},
				{"AP", "Pump units"},
				{"AS", "Adjusting and tensioning equipment for non-electrical variables"},
				{"AT", "Cleaning, drying, filtering and separation equipment ,excl. *BT*"},
				{"AU", "Braking, gearbox, coupling equipment, non-electrical converters"},
				{"AV", "Combustion equipment"},
				{"AW", "Stationary tooling, treatment equipment"},
				{"AX", "Test and monitoring equipment for plant mainenance"},
				//========================================================================
				{"B", 	"Mechanical equipment"},
				{"BB", "Storage equipment (vessels, tanks)"},
				{"BE", "Shafts (for erection and maintenance only)"},
				{"BF", "Foundations"},
				{"BN", "Jet pumps, ejectors, injectors"},
				{"BP", "Flow restrictors, limiters, orifices (not metering orifices)"},
				{"BQ", "hHangers, Supports, racks, piping penetrations"},
				{"BR", "Piping, ductwork, chutes"},
				{"BS", "Silencers"},
				//========================================================================
				{"C", 	"Direct measuring circuits"},
				{"CB", "Radiation variables, e.g. thermal radiation, flame monitoring (other than *CR* or *CQ*)"},
				{"CD", "Density"},
				{"CE", "Electrical variables (e.g. el. current, voltage, el. power, el. frequency)"},
				{"CF", "Flow, rate"},
				{"CG", "Distance, length, position, direction of rotation"},
				{"CH", "Manual input (as manually operated sensor) (e.g. fire detector)"},
				{"CJ", "Power (mechanical, thermal)"},
				{"CK", "Time"},
				{"CL", "Level (also for dividing line)"},
				{"CM", "Moisture, humidity"},
				{"CP", "Pressure"},
				{"CQ", "Quality variables (analysis, material properties other than *DD*, *DM*, *DV*)"},
				{"CR", "Radiation variables"},
				{"CS", "Velocity, speed, frequency (mechanical), acceleration, xx"},
				{"CT", "Temperature"},
				//========================================================================
				{"D", 	"Closed loop control circuits"},
				{"DB", "Radiation variables, e.g. thermal radiation, flame monitoring"},
				{"DD", "Density"},
				{"DE", "Electrical variables (e.g. current, voltage, power, electric frequency)"},
				{"DF", "Flow, rate"},
				{"DG", "Distance, length, position, direction of rotation"},
				{"DJ", "Power (mechanical, thermal)"},
				{"DK", "Time"},
				{"DL", "Level (also for dividing line)"},
				{"DM", "Moisture, humidity"},
				{"DP", "Pressure"},
				{"DQ", "Quality variables (analysis, material properties), other" +
						" than *DD*, *DM*,*DV*"},
				{"DR", "Radiation variables"},
				{"DS", "Velocity, speed, frequency (mechanical), acceleration"},
				{"DT", "Temperature"},
				{"DU", "Combined and other variables"},
				{"DV", "Viscosity"},
				{"DW", "Weight, mass"},
				{"DY", "Vibration, expansion"},
				//========================================================================
				{"E", 	"Analog and binary signal conditioning"},
				{"EA", "Unit control"},
				{"EB", "Group control"},
				{"EC", "Subgroup control"},
				{"EE", "Subloop control, equipment unit changeover"},
				{"EG", "Alarm logics"},
				{"EH", "Hard-wired alarm annunciation system"},
				{"EJ", "Visualization of operation and monitoring displays"},
				{"EK", "Alarm logics"},
				{"EM", "Access control"},
				{"EN", "State-display computer, criterion display"},
				{"EP", "Supervisory computer"},
				{"EQ", "Internal automation (signal processing)"},
				{"ES", "Internal automation (signal conditioning)"},
				{"EU", "Combined analog and binary signal conditioning"},
				{"EV", "Signal transmission, bus coupling"},
				{"EY", "Protective logics, priority, non-equipment-unit-related"},
				{"EZ", "Super-ordinate equipment unit protection"},
				//========================================================================
				{"F", 	"Indirect measuring circuits"},
				{"FD", "Density"},
				{"FE", "Electrical variables (e.g. electr. Efficiency, power)"},
				{"FF", "Flow, rate"},
				{"FG", "Distance, length, position, direction of rotation"},
				{"FK", "Time"},
				{"FL", "Level (also for dividing line)"},
				{"FM", "Moisture, humidity"},
				{"FP", "Pressure"},
				{"FQ", "Quality variables (analysis, material properties), other" +
						" than *DD*, *DM*,*DV*"},
				{"FS", "Velocity, speed, frequency (mechanical), acceleration"},
				{"FT", "Temperature"},
				{"FU", "Combined and other variables"},
				{"FV", "Viscosity"},
				{"FW", "Weight, mass"},
				{"FY", "Vibration, expansion"},
				//========================================================================
				{"G", 	"Electrical equipment"},
				{"GA", "Junction boxes and cable"},
				{"GB", "Cable/busbar penetrations"},
				{"GH", "Electrical and instrumentation and control installation units identified as per process system (e.g. cubicles, boxes)"},
				{"GK", "Information display and operator control equipment for process computers" +
						" and automation systems"},
				{"GM", "Junction boxes for light-current systems of national telecommunication services"},
				{"GP", "Subdistribution /junction boxes for lighting"},
				{"GQ", "Subdistribution /junction boxes for power sockets"},
				{"GR", "DC generating equipment, batteries"},
				{"GS", "Switchgear equipment if not identified under process equipment"},
				{"GT", "Transformer equipment"},
				{"GU", "Converter equipment"},
				{"GV", "Structure-related earthing and lightning protection equipment, surge arrestors"},
				{"GW", "Cabinet power supply equipment"},
				{"GX", "Actuating equipment for electrical variables"},
				{"GY", "Junction boxes for light-current systems (not of national telecommunication services)"},
				{"GZ", "Hangers, supports and racks for electrical and instrumentation and control equipment"},
				//========================================================================
				{"H", 	"Subassemblies of main and heavy machinery (only to be used in conjunction with *M*=Main machine sets and *X*=Heavy machinery)"},
				{"HA", "Machine stationary assembly"},
				{"HB", "Machine rotating assembly"},
				{"HD", "Bearing assembly"}    							
		};

		// Copies each row into the map, with element 0 as key and element 1 as description; a
		// repeated code would keep the later description.
		for (final String[] equipmentUnit : equipmentUnits) {
			map.put(equipmentUnit[0], equipmentUnit[1]);
		}

		return map;
	}

	/**
	 * Builds a code-to-description HashMap for systems from a literal table. System resolves codes
	 * through System.Code, whose constants include entries this table lacks, such as AB to AN, HC
	 * and J. The two sources can therefore disagree, and changing one has no effect on parsing
	 * through the other.
	 */
	private static Map<String, String> makeSystemMap() {
		final Map<String, String> map = new HashMap<String, String>();

		// Rows pair a one- to three-letter code with its description; one-letter rows head each
		// group.
		final String[][] systems = {
				//========================================================================
				{"A", 	"Grid and distribution systems"},
				{"AP", "Control consoles"},
				{"AQ", "Measuring and metering equipment"},
				{"AR", "Protection equipment"},
				{"ARA", "Protection relay panel (free for use up to ARZ)"},
				{"AS", "Decentralized panels and cabinets"},
				{"ASA", "Circuit breaker appurtenance"},
				{"ASB", "Multiplication, conversion, decoupling"},
				{"ASC", "Transducer appurtenance"},
				{"ASD", "Compressed air, hydraulics"},
				{"ASJ", "Automated controls, closed-loop control"},
				{"ASL", "Grid simulation, voltage group selection"},
				{"ASM", "Measuring equipment"},
				{"ASN", "Auxiliary power supply"},
				{"AT", "Transformer equipment"},
				{"ATA", "Transformer equipment (free for use up to ATZ)"},
				{"AU", "Open-loop control, checkback and auxiliary equipment"},
				{"AUA", "Open-loop control, checkback and auxiliary equipment (free for use up to AUZ)"},
				{"AV", "Marshalling racks"},
				{"AVA", "Marshalling racks (free for use up to AVZ)"},
				{"AW", "Instrument panels"},
				{"AWA", "Instrument panels (free for use up to AWZ)"},
				{"AX", "Central equipment"},
				{"AXA", "Central equipment (free for use up to AXZ)"},
				{"AY", "Communication equipment"},
				{"AYA", "Control console telephone system"},
				{"AYC", "Alarm system"},
				{"AYE", "Fire alarm system"},
				{"AYG", "Remote terminal unit"},
				{"AYJ", "Remote metering system"},
				//========================================================================
				{"B", 	"Power transmission and auxiliary power supply"},
				{"BA", "Power transmission"},
				{"BB", "Medium-voltage distribution boards and transformers, normal system"},
				//========================================================================
				{"C", 	"Instumentation and control equipment"},
				{"CA", "Protective interlocks"},
				{"CAA", "Cabinets for protective interlocks (free for use up to CAQ)"},
				{"CB", "Functional group control, sub-loop control"},
				{"CBA", "Cabinets for functional group control (free for use up to CBO)"},
				{"CBP", "Cabinets for synchronization"},
				{"CBQ", "Automated MV bus transfer system"},
				{"CC", "Binary signal conditioning"},
				{"CCA", "Cabinets for binary signal conditioning (free for use up to CCQ)"},
				{"CD", "Drive control interface"},
				{"CDA", "Cabinets for Drive control interface (free for use up to CDQ)"},
				{"CE", "Annunciation"},
				{"CEA", "Fault recorder"},
				{"CEK", "Fault recording (free for use up to CEQ)"},
				{"CF", "Measurement, recording"},
				{"CFA", "Cabinets for measurement (free for use up to CFF)"},
				{"CFQ", "Tariff metering on HV terminal points"},
				{"CG", "Closed-loop control (excl. power section)"},
				{"CGA", "Closed-loop control (free for use up to CGH)"},
				{"CH", "Protection (excl. reactor protection)"},
				{"CHA", "Protection and synchronizing (generator and transformers)"},
				{"CHE", "Protection (excl. reactor protection)(free for use up to CHY)"},
				{"CJ", "Unit coordination level"},
				{"CJA", "Unit coordination level (including cabinets)"},
				{"CJD", "Start-up control, setpoint control (unit)(incl. Cabinets)"},
				{"CJF", "Boiler control system (incl. Cabinets)"},
				{"CJJ", "Instrumentation and control cabinets for water/steam cycle and ST"},
				{"CJP", "Instrumentation and control cabinets for gas turbine set (free for use up to CJT)"},                            
				{"CJU", "Instrumentation and control cabinets for other main and heavy " +
						"machinery (free for use up to CJY)"},
				{"CJV", "Instrumentation and control cabinets for other main and heavy " +
						"machinery (free for use up to CJY)"},
				{"CJW", "Instrumentation and control cabinets for other main and heavy " +
						"machinery (free for use up to CJY)"},
				{"CJX", "Instrumentation and control cabinets for other main and heavy " +
						"machinery (free for use up to CJY)"},
				{"CJY", "Instrumentation and control cabinets for other main and heavy " +
						"machinery (free for use up to CJY)"},                            
				{"CK", "Process computer system"},
				{"CKA", "I&C cabinets for star coupler"},
				{"CKJ", "Access control computer (free for use up to CKM)"},
				{"CKN", "Process computer system (free for use up to CKZ)"},
				{"CM", "Instrumentation and control equipment (free for use for system combination)"},
				{"CMA", "Large screen (free for use up to CMT)"},
				{"CP", "Remote module cabinets"},
				{"CPE", "Interposing relay panel for remote-electric"},
				{"CQ", "Instrumentation and control equipment (free for use for system combination)"},
				{"CR", "Operating, monitoring and engineering system"},
				{"CS", "Instrumentation and control equipment (free for use for system combination)"},
				{"CT", "Process & I/O cabinet"},
				{"CTE", "Process & I/O cabinet for remote-electric"},
				{"CU", "Closed-loop control (excl. power section)"},
				{"CUA", "Closed-loop control (free for use up to CUQ)"},
				{"CV", "Marshalling racks"},
				{"CVA", "Marshalling racks (free for use up to CVO)"},
				{"CVP", "Marshalling racks for remote-electric"},
				{"CW", "Control rooms"},
				{"CWA", "Main control desk unit"},
				{"CWF", "Main control panel (free for use up to CWP)"},
				{"CWQ", "Main control room equipment \u2013 printer"},
				{"CWV", "Vibration monitoring system"},
				{"CX", "Local control stations (e.g. for cooling water systems, " +
						"diesel units, supervision of generator cooling, remote shutdown station)"},
				{"CXA", "Local control stations (free for use up to CXY)"},
				{"CXM", "Local control stations <Unknown>"},                            
				{"CY", "Telecommunication"},
				{"CYA", "Telephone system (PABX)"},
				{"CYB", "Intercom system"},
				{"CYC", "Alarm system (acoustic)"},
				{"CYD", "Alarm system (optical)"},
				{"CYE", "Fire alarm system"},
				{"CYF", "Clock system"},
				{"CYG", "Remote control system"},
				{"CYH", "Telemetry system"},
				{"CYJ", "Remote metering system"},
				{"CYK", "HF carrier telephone system"},
				{"CYL", "Staff paging system, wireless"},
				{"CYM", "Staff paging system, inductive"},
				{"CYN", "Staff paging system, hardwired"},
				{"CYP", "Closed circuit television system (site security)"},
				{"CYQ", "Gas detection system"},
				{"CYR", "Pneumatic tube conveyor"},
				{"CYS", "Radiotelephone system"},
				//========================================================================
				{"E", 	"Conventional fuel supply and residues disposal"},
				{"EG", "Supply of liquid fuels (light fuel oil)"},
				{"EH", "Chemical treatment of liquid fuels including residues removal" +
						" (light and heavy fuel oil)"},
				{"EK", "Supply of gaseous fuels"},
				{"EKG", "Piping system"},
				{"EL", "Chemical treatment of gaseous fuels including residues removal"},
				{"EM", "Supply and treatment of fluxing agents"},
				{"EN", "Supply of other fuels (heavy fuel oil or crude oil)"},
				{"EP", "Treatment of other fuels (physical treatment of light and heavy fuel oil)"},
				{"EQ", "Conversion of other fuels"},
				{"ER", "Ignition fuel supply"},
				//========================================================================
				{"G", 	"Water supply and disposal"},
				//========================================================================
				{"H", 	"Heat generation"},
				{"HA", "Pressure system, feedwater and steam sections"},
				{"HAA", "LP part-flow feed heating system (flue gas heated)"},
				{"HAB", "HP part-flow feed heating system (flue gas heated)"},
				{"HAC", "Economizer system"},
				{"HAD", "Evaporator system"},
				{"HAG", "Circulation system (not used in natural-circulation boiler)"},
				{"HAH", "HP superheater system"},
				{"HAJ", "Reheat system"},
				{"HB", "Support structure, enclosure, steam generator interior"},
				{"HBA", "Frame incl. foundations"},
				{"HBB", "Enclosures"},
				{"HBC", "Brick linings incl. insulating brickwork"},
				{"HBD", "Platforms, stairways"},
				{"HBE", "Pressure vessel"},
				{"HBK", "Steam generator interior"},
				{"HF", "Bunker, feeder and pulverizing system"},
				{"HFA", "Bunker for pulverizing system"},
				{"HFB", "Feeder system"},
				{"HFC", "Pulverizing system (incl. classifier)"},
				{"HFD", "Flue gas return system"},
				{"HFE", "Mill air system, carrier air system"},
				{"HH", "Main firing system (electric-powered as well)"},
				{"HHA", "Main burners"},
				{"HHB", "Retarded combustion grate"},
				{"HHC", "Grate combustion system"},
				{"HHD", "Other burner equipment (e.g. vapour burner, flue dust burner)"},
				{"HHE", "Pulverized coal bin, forwarding and distribution system"},
				{"HHF", "Oil temporary storage, pump and distribution system"},
				{"HHG", "Gas pressure reduction, distribution system"},
				{"HL", "Combustion air system (primary air, secondary air)"},
				{"HLA", "Ducting system"},
				{"HLB", "Fan system, forced draught fan system"},
				{"HLC", "External air heating system (not flue gas heated)"},
				{"HLD", "Air heating system (flue gas heated)"},
				{"HN", "Flue gas exhaust (without flue gas treatment)"},
				{"HNA", "Ducting system"},
				{"HNC", "Induced draught fan system"},
				{"HNE", "Smoke stack system (chimney)"},
				{"HNF", "Flue gas recirculation system"},
				//========================================================================
				{"L", 	"Steam, water, gas cycles"},
				{"LA", "Feedwater system"},
				{"LAA", "Storage, deaeration (incl. feedwater tank)"},
				{"LAB", "Feedwater piping system (excluding feedwater pump and feedwater heating system)"},
				{"LAC", "Feedwater pump system"},
				{"LAD", "HP feedwater heating system"},
				{"LAE", "HP desuperheating spray system"},
				{"LAF", "IP desuperheating spray system"},
				{"LAH", "Start-up and shutdown piping system"},
				{"LB", "Steam system"},
				{"LBA", "Main steam piping system"},
				{"LBB", "Hot reheat piping system"},
				{"LBC", "Cold reheat piping system"},
				{"LBD", "Extraction piping system"},
				{"LBE", "Back-pressure piping system"},
				{"LBF", "HP reducing station"},
				{"LBG", "Auxiliary steam piping system"},
				{"LBH", "Start-up steam system, shutdown steam system"},
				{"LC", "Condensate system"},
				{"LCA", "Main condensate piping system"},
				{"LCB", "Main condensate pump system"},
				{"LCC", "LP feedwater heating system"},
				//========================================================================
				{"M", 	"Main machine sets"},
				{"MA", "Steam turbine plant"},
				{"MAA", "HP turbine"},
				{"MAB", "IP turbine"},
				{"MAC", "LP turbine"},
				{"MAD", "Bearings"},
				{"MAG", "Condensing system"},
				{"MAH", "Motive water system"},
				{"MAJ", "Air removal system"},
				{"MAK", "Transmission gear between prime mover and driven machine, incl. turning gear"},
				{"MAL", "Drain and vent systems"},
				{"MAM", "Leak-off steam system"},
				{"MAN", "Turbine bypass station, incl. desuperheating spray system"},
				{"MAP", "LP turbine bypass"},
				{"MAQ", "Vent system"},
				{"MAV", "Lubricant supply system"},
				{"MAW", "Sealing, heating and cooling steam system"},
				{"MAX", "Non-electric control and protection equipment, incl. fluid supply system"},
				{"MAY", "Electrical control and protection equipment"},
				{"MB", "Gas turbine plant"},
				{"MBA", "Turbine, compressor rotor with common casing"},
				{"MBB", "Turbine casing and rotor"},
				{"MBC", "Compressor casing and rotor"},
				{"MBD", "Bearings"},
				{"MBE", "Coolant system for gas turbine plant"},
				{"MBH", "Cooling and sealing gas system"},
				{"MBJ", "Start-up unit"},
				{"MBK", "Transmission gear between prime mover and driven machine, incl. turning gear, barring gear"},
				{"MBL", "Intake air, cold gas system (open cycle)"},
				{"MBM", "Combustion chamber (gas heating, combustion)"},
				{"MBN", "Fuel supply system (liquid)"},
				{"MBP", "Fuel supply system (gaseous)"},
				{"MBQ", "Ignition fuel supply system (if separate)"},
				{"MBR", "Exhaust gas system (open cycle)"},
				{"MBS", "Storage system"},
				{"MBT", "Motive gas generator unit, including combustion chamber"},
				{"MBU", "Additive system"},
				{"MBV", "Lubricant supply system"},
				{"MBW", "Sealing oil supply system"},
				{"MBX", "Non-electric control and protection equipment, incl. fluid supply system"},
				{"MBY", "Electric control and protection equipment"},
				{"MBZ", "Lubricant and control fluid treatment system"},
				{"MJ", "Diesel engine plant"},
				{"MJA", "Machine casing parts"},
				{"MJB", "Turbochargers and auxiliary blowers"},
				{"MJC", "Cylinders"},
				{"MJD", "Bearings"},
				{"MJE", "Crank assembly"},
				{"MJG", "Cooling water equipment"},
				{"MJH", "Air coolers"},
				{"MJK", "Power transmission (including turbine gear)"},
				{"MJN", "Fuel systems"},
				{"MJP", "Start up system"},
				{"MJQ", "Air intake system"},
				{"MJR", "Exhaust gas system"},
				{"MJV", "Lubrication oil system"},
				{"MJW", "Sealing fluid supply system"},
				{"MJX", "Mechanical control, regulation and protection equipment"},
				{"MJY", "Electric control, regulation and protection equipment"},
				{"MK", "Generator plant"},
				{"MKA", "Generator, complete, including stator, rotor and all integral cooling equipment"},
				{"MKB", "Generator exciter set, including set with electrical breaking system use only if" +
						" *MKC* is not sufficient for identification)"},
				{"MKC", "Generator exciter set, including set with electrical breaking system, complete" +
						" (10 auxiliary excitation, 20 main excitation unit)"},
				{"MKD", "Generator Bearings"},
				{"MKF", "Primary water system"},
				{"MKG", "Gas cooling supply system"},
				{"MKH", "Stator/rotor nitrogen(N2)/carbon dioxide(CO2) cooling system, including coolant supply system"},
				{"MKJ", "Generator gas cooling system (DAC)"},
				{"MKQ", "Exhaust gas system (if separate from *MKG* and *MKH*)"},
				{"MKP", "Secondary cooling water system"},
				{"MKT", "Excitation Transformer"},
				{"MKV", "Lubricant supply system (if separate system for generator)"},
				{"MKW", "Sealing fluid supply system (Sealing oil system, incl. supply and treatment)"},
				{"MKX", "Fluid supply system for control and protection equipment"},
				{"MKY", "Control and protection equipment"},
				{"MM", "Compressor plant"},
				{"MMA", "Compressor including internal systems"},
				{"MMC", "Air intake piping system"},
				{"MMD", "Bearings"},
				{"MME", "Inercooling system"},
				{"MMF", "Aftercooling system"},
				{"MMG", "Final cooling system"},
				{"MMH", "Discharge piping system"},
				{"MMV", "Lubricant supply system"},
				{"MMW", "Sealing fluid supply system"},
				{"MMX", "Fluid supply system for control and protection equipment"},
				{"MMY", "Control and protection equipment"},
				{"MP", "Common installations for main machine sets"},
				{"MPA", "Foundation"},
				{"MPB", "Sheathing"},
				{"MPG", "Frame, support structure"},
				{"MPR", "Forced cooling system"},
				{"MPS", "Drying and layup system"},
				{"MY", "Control and protection equipment"},
				{"MYA", "(free for use up to MYU)"},
				//========================================================================
				{"N", 	"Process energy supply for external users (e.g. district heating)"},
				//========================================================================
				{"P", 	"Cooling water systems"},
				{"PA", "Circulating water system"},
				{"PAA", "Extraction, mechanical cleaning for direct cooling"},
				{"PAB", "Circulating water piping and culvert system"},
				{"PAC", "Circulating water pump system"},
				{"PC", "Service water system"},
				{"PCA", "Extraction, mechanical cleaning for direct cooling"},
				{"PCB", "Piping and culvert system"},
				{"PCC", "Pump system"},
				//========================================================================
				{"Q", 	"Auxiliary systems"},
				//========================================================================
				{"S", 	"Anciliary systems"},
				//========================================================================
				{"U", 	"Structures"},                   
				//========================================================================
				{"X", 	"Heavy machinery (not main machine sets)"}
		};

		// Copies rows into the map in table order; a repeated code keeps the description of its
		// last row.
		for (final String[] system : systems) {
			map.put(system[0], system[1]);
		}

		return map;
	}

	/**
	 * Returns the trimmed, hyphen-normalised match, so printing an instance may differ from the
	 * string it was built from.
	 */
	@Override
	public String toString() {
		return TAG;
	}

	/**
	 * Because this nested class is named System, any unqualified use of System inside KKS refers
	 * to it, not to java.lang.System. Its constructor is package-private, so only code in
	 * com.zenvitix can create one directly.
	 */
	public static class System {
		/**
		 * The enum description with any parenthesised tail removed by REGEX.
		 */
		public final String SHORT_DESCRIPTION;
		public final Code CODE;
		/**
		 * The optional leading digit, in the range 0 to 9; it is 0 both when the digit is "0" and
		 * when no digit was given.
		 */
		public final int PREFIX;
		/**
		 * The two-digit system number, in the range 0 to 99.
		 */
		public final int NUMBER;
		

		/**
		 * Takes groups 2 to 4 in order. It resolves the letters by scanning Code.values() and
		 * comparing each constant's name, which has the same effect as Code.valueOf but gives its
		 * own message. Constant names are unique, so the first hit is the only one.
		 */
		System(String prefix, final String code, final String number)  {
			Code systemCode = null;

			for (final Code functionCode : Code.values()) {
				if (functionCode.name().equals(code)) {
					systemCode = functionCode;
					break;
				}
			}

			// An unmatched code stops construction here, before any final field is assigned.
			if (systemCode == null) throw new IllegalArgumentException("Unknown systen code: " + code);

			// Both branches assign the blank final PREFIX exactly once. "0LAB10" and "LAB10" both
			// end with PREFIX 0, so they cannot be told apart afterwards.
			if (prefix.isEmpty())
				PREFIX = 0;
			else
				PREFIX = Integer.parseInt(prefix, 10);
			
			CODE = systemCode;
			// The regex admits exactly two ASCII digits, so parseInt cannot overflow or fail here.
			// Radix 10 keeps a leading zero, as in "05", parsing as 5.
			NUMBER = Integer.parseInt(number, 10);
			// Example: LAB's "Feedwater piping system (excluding feedwater pump and feedwater
			// heating system)" shortens to "Feedwater piping system".
			SHORT_DESCRIPTION = CODE.DESCRIPTION.replaceAll(REGEX, "");
		}

		@Override
		public String toString() {
			// The prefix digit is always printed, even when none was given, and the number is
			// zero-padded to two digits. Input "LAB5..." cannot occur because two digits are
			// required, but "LAB05" comes out as "0LAB05".
			return String.format("%d%s%02d", PREFIX, CODE.name(), NUMBER);
		}

		/**
		 * Constant names are the system codes themselves, and System matches regex text against
		 * name(). Renaming, adding or removing a constant therefore changes which tags construct
		 * successfully.
		 */
		public enum Code {
			/**
			 * One-letter constants such as A head each group. A system part with a single letter
			 * fits [A-Z]{1,3} and resolves to one of them.
			 */
			A("Grid and distribution systems"),
			AB("> 420 kV systems"),
			AC("380 (420) kV systems"),
			AD("220 (245) kV systems"),
			AE("110 (150) kV systems"),
			AF("60 (72) kV systems"),
			AG("45 (50) kV systems"),
			AH("30 (35) kV systems"),
			AJ("20 (25) kV systems"),
			AK("10 (15) kV systems"),
			AL("6 (5) kV systems"),
			AM("1-3 kV systems"),
			AN("< 1 kV systems"),
			AP("Control consoles"),
			AQ("Measuring and metering equipment"),
			AR("Protection equipment"),
			ARA("Protection relay panel (free for use up to ARZ)"),
			AS("Decentralized panels and cabinets"),
			ASA("Circuit breaker appurtenance"),
			ASB("Multiplication, conversion, decoupling"),
			ASC("Transducer appurtenance"),
			ASD("Compressed air, hydraulics"),
			ASJ("Automated controls, closed-loop control"),
			ASL("Grid simulation, voltage group selection"),
			ASM("Measuring equipment"),
			ASN("Auxiliary power supply"),
			AT("Transformer equipment"),
			ATA("Transformer equipment (free for use up to ATZ)"),
			AU("Open-loop control, checkback and auxiliary equipment"),
			AUA("Open-loop control, checkback and auxiliary equipment (free for use up to AUZ)"),
			AV("Marshalling racks"),
			AVA("Marshalling racks (free for use up to AVZ)"),
			AW("Instrument panels"),
			AWA("Instrument panels (free for use up to AWZ)"),
			AX("Central equipment"),
			AXA("Central equipment (free for use up to AXZ)"),
			AY("Communication equipment"),
			AYA("Control console telephone system"),
			AYC("Alarm system"),
			AYE("Fire alarm system"),
			AYG("Remote terminal unit"),
			AYJ("Remote metering system"),
			B("Power transmission and auxiliary power supply"),
			BA("Power transmission"),
			BB("Medium-voltage distribution boards and transformers, normal system"),
			C("Instumentation and control equipment"),
			CA("Protective interlocks"),
			CAA("Cabinets for protective interlocks (free for use up to CAQ)"),
			CB("Functional group control, sub-loop control"),
			CBA("Cabinets for functional group control (free for use up to CBO)"),
			CBP("Cabinets for synchronization"),
			CBQ("Automated MV bus transfer system"),
			CC("Binary signal conditioning"),
			CCA("Cabinets for binary signal conditioning (free for use up to CCQ)"),
			CD("Drive control interface"),
			CDA("Cabinets for Drive control interface (free for use up to CDQ)"),
			CE("Annunciation"),
			CEA("Fault recorder"),
			CEK("Fault recording (free for use up to CEQ)"),
			CF("Measurement, recording"),
			CFA("Cabinets for measurement (free for use up to CFF)"),
			CFQ("Tariff metering on HV terminal points"),
			CG("Closed-loop control (excl. power section)"),
			CGA("Closed-loop control (free for use up to CGH)"),
			CH("Protection (excl. reactor protection)"),
			CHA("Protection and synchronizing (generator and transformers)"),
			CHE("Protection (excl. reactor protection)(free for use up to CHY)"),
			CJ("Unit coordination level"),
			CJA("Unit coordination level (including cabinets)"),
			CJD("Start-up control, setpoint control (unit)(incl. Cabinets)"),
			CJF("Boiler control system (incl. Cabinets)"),
			CJJ("Instrumentation and control cabinets for water/steam cycle and ST"),
			CJP("Instrumentation and control cabinets for gas turbine set (free for use up to CJT)"),                            
			CJU("Instrumentation and control cabinets for other main and heavy machinery (free for use up to CJY)"),
			CJV("Instrumentation and control cabinets for other main and heavy machinery (free for use up to CJY)"),
			CJW("Instrumentation and control cabinets for other main and heavy machinery (free for use up to CJY)"),
			CJX("Instrumentation and control cabinets for other main and heavy machinery (free for use up to CJY)"),
			CJY("Instrumentation and control cabinets for other main and heavy machinery (free for use up to CJY)"),                            
			CK("Process computer system"),
			CKA("I&C cabinets for star coupler"),
			CKJ("Access control computer (free for use up to CKM)"),
			CKN("Process computer system (free for use up to CKZ)"),
			CM("Instrumentation and control equipment (free for use for system combination)"),
			CMA("Large screen (free for use up to CMT)"),
			CP("Remote module cabinets"),
			CPE("Interposing relay panel for remote-electric"),
			CQ("Instrumentation and control equipment (free for use for system combination)"),
			CR("Operating, monitoring and engineering system"),
			CS("Instrumentation and control equipment (free for use for system combination)"),
			CT("Process & I/O cabinet"),
			CTE("Process & I/O cabinet for remote-electric"),
			CU("Closed-loop control (excl. power section)"),
			CUA("Closed-loop control (free for use up to CUQ)"),
			CV("Marshalling racks"),
			CVA("Marshalling racks (free for use up to CVO)"),
			CVP("Marshalling racks for remote-electric"),
			CW("Control rooms"),
			CWA("Main control desk unit"),
			CWF("Main control panel (free for use up to CWP)"),
			CWQ("Main control room equipment \u2013 printer"),
			CWV("Vibration monitoring system"),
			CX("Local control stations (e.g. for cooling water systems, diesel units, supervision of generator cooling, remote shutdown station)"),
			CXA("Local control stations (free for use up to CXY)"),
			CXM("Local control stations <Unknown>"),                            
			CY("Telecommunication"),
			CYA("Telephone system (PABX)"),
			CYB("Intercom system"),
			CYC("Alarm system (acoustic)"),
			CYD("Alarm system (optical)"),
			CYE("Fire alarm system"),
			CYF("Clock system"),
			CYG("Remote control system"),
			CYH("Telemetry system"),
			CYJ("Remote metering system"),
			CYK("HF carrier telephone system"),
			CYL("Staff paging system, wireless"),
			CYM("Staff paging system, inductive"),
			CYN("Staff paging system, hardwired"),
			CYP("Closed circuit television system (site security)"),
			CYQ("Gas detection system"),
			CYR("Pneumatic tube conveyor"),
			CYS("Radiotelephone system"),
			E("Conventional fuel supply and residues disposal"),
			EG("Supply of liquid fuels (light fuel oil)"),
			EH("Chemical treatment of liquid fuels including residues removal (light and heavy fuel oil)"),
			EK("Supply of gaseous fuels"),
			EKG("Piping system"),
			EL("Chemical treatment of gaseous fuels including residues removal"),
			EM("Supply and treatment of fluxing agents"),
			EN("Supply of other fuels (heavy fuel oil or crude oil)"),
			EP("Treatment of other fuels (physical treatment of light and heavy fuel oil)"),
			EQ("Conversion of other fuels"),
			ER("Ignition fuel supply"),
			G("Water supply and disposal"),
			GED(""),
			H("Conventional heat generation"),
			HA("Pressure system, feedwater and steam sections"),
			HAA("LP part-flow feed heating system (flue gas heated)"),
			HAB("HP part-flow feed heating system (flue gas heated)"),
			HAC("Economizer system"),
			HAD("Evaporator system"),
			HAG("Circulation system (not used in natural-circulation boiler)"),
			HAH("HP superheater system"),
			HAJ("Reheat system"),
			HAK("Secondary reheat system"),
			HB("Support structure, enclosure, steam generator interior"),
			HBA("Frame incl. foundations"),
			HBB("Enclosures"),
			HBC("Brick linings incl. insulating brickwork"),
			HBD("Platforms, stairways"),
			HBE("Pressure vessel (supercharged boiler)"),
			HBK("Steam generator interior"),
			HC("Fireside heat transfer surface cleaning equipment"),
			HCA("Air sootblowing system"),
			HCB("Steam sootblowing system"),
			HCC("Water sootblowing system"),
			HCD("Flushing equipment"),
			HCE("Rapping gear"),
			HCF("Shot cleaning system"),
			HCG("Soundwave system"),
			HD("Ash and slag removal, particulate removal"),
			HF("Bunker, feeder and pulverizing system"),
			HFA("Bunker for pulverizing system"),
			HFB("Feeder system"),
			HFC("Pulverizing system (incl. classifier)"),
			HFD("Flue gas return system"),
			HFE("Mill air system, carrier air system"),
			HH("Main firing system (electric-powered as well)"),
			HHA("Main burners"),
			HHB("Retarded combustion grate"),
			HHC("Grate combustion system"),
			HHD("Other burner equipment (e.g. vapour burner, flue dust burner)"),
			HHE("Pulverized coal bin, forwarding and distribution system"),
			HHF("Oil temporary storage, pump and distribution system"),
			HHG("Gas pressure reduction, distribution system"),
			HL("Combustion air system (primary air, secondary air)"),
			HLA("Ducting system"),
			HLB("Fan system, forced-draught fan system"),
			HLC("External air heating system (not flue-gas-heated)"),
			HLD("Air heating system (flue-gas-heated)"),
			HM("Gas heating system (for closed cycle)"),
			HN("Flue gas exhaust (without flue gas treatment)"),
			HNA("Ducting system"),
			HNC("Induced draught fan system"),
			HNE("Smoke stack system (chimney)"),
			HNF("Flue gas recirculation system"),
			J("Nuclear heat generation"),
			JA("Reactor system"),
			JAC("Reactor vessel internals"),
			JB("Reactor vessel internals"),
			K("Reactor auxiliary systems"),
			L("Steam, water, gas cycles"),
			LA("Feedwater system"),
			LAA("Storage, deaeration (incl. feedwater tank)"),
			LAB("Feedwater piping system (excluding feedwater pump and feedwater heating system)"),
			LAC("Feedwater pump system"),
			LAD("HP feedwater heating system"),
			LAE("HP desuperheating spray system"),
			LAF("IP desuperheating spray system"),
			LAH("Start-up and shutdown piping system"),
			LAK(""),
			LB("Steam system"),
			LBA("Main steam piping system"),
			LBB("Hot reheat piping system"),
			LBC("Cold reheat piping system"),
			LBD("Extraction piping system"),
			LBE("Back-pressure piping system"),
			LBF("HP reducing station"),
			LBG("Auxiliary steam piping system"),
			LBH("Start-up steam system, shutdown steam system"),
			LC("Condensate system"),
			LCA("Main condensate piping system"),
			LCB("Main condensate pump system"),
			LCC("LP feedwater heating system"),
			M("Main machine sets"),
			MA("Steam turbine plant"),
			MAA("HP turbine"),
			MAB("IP turbine"),
			MAC("LP turbine"),
			MAD("Bearings"),
			MAG("Condensing system"),
			MAH("Motive water system"),
			MAJ("Air removal system"),
			MAK("Transmission gear between prime mover and driven machine, incl. turning gear"),
			MAL("Drain and vent systems"),
			MAM("Leak-off steam system"),
			MAN("Turbine bypass station, incl. desuperheating spray system"),
			MAP("LP turbine bypass"),
			MAQ("Vent system"),
			MAV("Lubricant supply system"),
			MAW("Sealing, heating and cooling steam system"),
			MAX("Non-electric control and protection equipment, incl. fluid supply system"),
			MAY("Electrical control and protection equipment"),
			MB("Gas turbine plant"),
			MBA("Turbine, compressor rotor with common casing"),
			MBB("Turbine casing and rotor"),
			MBC("Compressor casing and rotor"),
			MBD("Bearings"),
			MBE("Coolant system for gas turbine plant"),
			MBH("Cooling and sealing gas system"),
			MBJ("Start-up unit"),
			MBK("Transmission gear between prime mover and driven machine, incl. turning gear, barring gear"),
			MBL("Intake air, cold gas system (open cycle)"),
			MBM("Combustion chamber (gas heating, combustion)"),
			MBN("Fuel supply system (liquid)"),
			MBP("Fuel supply system (gaseous)"),
			MBQ("Ignition fuel supply system (if separate)"),
			MBR("Exhaust gas system (open cycle)"),
			MBS("Storage system"),
			MBT("Motive gas generator unit, including combustion chamber"),
			MBU("Additive system"),
			MBV("Lubricant supply system"),
			MBW("Sealing oil supply system"),
			MBX("Non-electric control and protection equipment, incl. fluid supply system"),
			MBY("Electric control and protection equipment"),
			MBZ("Lubricant and control fluid treatment system"),
			MJ("Diesel engine plant"),
			MJA("Machine casing parts"),
			MJB("Turbochargers and auxiliary blowers"),
			MJC("Cylinders"),
			MJD("Bearings"),
			MJE("Crank assembly"),
			MJG("Cooling water equipment"),
			MJH("Air coolers"),
			MJK("Power transmission (including turbine gear)"),
			MJN("Fuel systems"),
			MJP("Start up system"),
			MJQ("Air intake system"),
			MJR("Exhaust gas system"),
			MJV("Lubrication oil system"),
			MJW("Sealing fluid supply system"),
			MJX("Mechanical control, regulation and protection equipment"),
			MJY("Electric control, regulation and protection equipment"),
			MK("Generator plant"),
			MKA("Generator, complete, including stator, rotor and all integral cooling equipment"),
			MKB("Generator exciter set, including set with electrical breaking system use only if" +
					" *MKC* is not sufficient for identification)"),
					MKC("Generator exciter set, including set with electrical breaking system, complete" +
							" (10 auxiliary excitation, 20 main excitation unit)"),
							MKD("Generator Bearings"),
							MKF("Primary water system"),
							MKG("Gas cooling supply system"),
							MKH("Stator/rotor nitrogen(N2)/carbon dioxide(CO2) cooling system, including coolant supply system"),
							MKJ("Generator gas cooling system (DAC)"),
							MKQ("Exhaust gas system (if separate from *MKG* and *MKH*)"),
							MKP("Secondary cooling water system"),
							MKT("Excitation Transformer"),
							MKV("Lubricant supply system (if separate system for generator)"),
							MKW("Sealing fluid supply system (Sealing oil system, incl. supply and treatment)"),
							MKX("Fluid supply system for control and protection equipment"),
							MKY("Control and protection equipment"),
							MM("Compressor plant"),
							MMA("Compressor including internal systems"),
							MMC("Air intake piping system"),
							MMD("Bearings"),
							MME("Inercooling system"),
							MMF("Aftercooling system"),
							MMG("Final cooling system"),
							MMH("Discharge piping system"),
							MMV("Lubricant supply system"),
							MMW("Sealing fluid supply system"),
							MMX("Fluid supply system for control and protection equipment"),
							MMY("Control and protection equipment"),
							MP("Common installations for main machine sets"),
							MPA("Foundation"),
							MPB("Sheathing"),
							MPG("Frame, support structure"),
							MPR("Forced cooling system"),
							MPS("Drying and layup system"),
							MY("Control and protection equipment"),
							MYA("(free for use up to MYU)"),
							N("Process energy supply for external users (e.g. district heating)"),
							P("Cooling water systems"),
							PA("Circulating water system"),
							PAA("Extraction, mechanical cleaning for direct cooling"),
							PAB("Circulating water piping and culvert system"),
							PAC("Circulating water pump system"),
							PC("Service water system"),
							PCA("Extraction, mechanical cleaning for direct cooling"),
							PCB("Piping and culvert system"),
							PCC("Pump system"),
							Q("Auxiliary systems"),
							S("Anciliary systems"),
							U("Structures"),                   
							X("Heavy machinery (not main machine sets");

			/**
			 * The full text given to the constant; System keeps only a shortened copy of it in
			 * SHORT_DESCRIPTION.
			 */
			public final String DESCRIPTION;

			private Code(String description) {
				DESCRIPTION = description;
			}
		}
	}

	/**
	 * The middle part of a tag: a letter code resolved through the nested Code enum, a three-digit
	 * number and an optional one-letter ID. Like System, its constructor is package-private.
	 */
	public static class EquipmentUnit {
		/**
		 * Either an empty string or a single capital letter, because regex group 7 is [A-Z]?.
		 */
		public final String ID;
		public final String SHORT_DESCRIPTION;
		public final Code CODE;
		/**
		 * The three-digit equipment number, in the range 0 to 999; parsing "001" gives 1.
		 */
		public final int NUMBER;

		/**
		 * Takes groups 5 to 7. The code lookup works like System's: a linear scan by constant
		 * name, and an IllegalArgumentException naming the code when nothing matches.
		 */
		EquipmentUnit(final String code, final String number, final String id) {
			Code euCode = null;
			

			for (final Code equipmentUnitCode : Code.values()) {
				if (equipmentUnitCode.name().equals(code)) {
					euCode = equipmentUnitCode;
					break;
				}
			}

			if (euCode == null) throw new IllegalArgumentException("Unknown equipment unit code: " + code);

			CODE = euCode;
			NUMBER = Integer.parseInt(number, 10);
			// Group 7 contains no whitespace, so trim leaves it as is. It also always participates
			// in the match, so id is never null here.
			ID = id.trim();
			// Example: AT's "Cleaning, drying, filtering and separation equipment ,excl. *BT*" has
			// no parentheses and stays unchanged.
			SHORT_DESCRIPTION = CODE.DESCRIPTION.replaceAll(REGEX, "");
		}

		@Override
		public String toString() {
			// Puts the zero padding back that parsing removed and appends the ID: code AP, number
			// 1 and an empty ID give "AP001"; ID "B" gives "AP001B".
			return String.format("%s%03d%s", CODE, NUMBER, ID);
		}

		/**
		 * Constant names are the one- or two-letter equipment codes that EquipmentUnit matches
		 * against name(). One-letter constants head their groups and also fit [A-Z]{1,2}.
		 */
		public enum Code {
			A("Mechanical equipment"),
			AA("Valves, Dampers, etc., incl. actuators, also manual"),
			AB("Isolating elements, air lock"),
			AC("Heat exchangers, heat transfer surfaces"),
			AE("Turning, cranes, hoists, lifts, driving, lifting and slewing gear (also manipulators)"),
			AF("Continuous conveyors, feeders"),
			AG("Generator units"),
			AH("Heating, cooling, air conditioning units"),
			AJ("Size reduction equipment, only as part of process"),
			AK("Compacting and packaging equipment, only as part of process"),
			AM("Mixer, agitators"),
			AN("Compressor units, fans"),
			AP("Pump units"),
			AS("Adjusting and tensioning equipment for non-electrical variables"),
			AT("Cleaning, drying, filtering and separation equipment ,excl. *BT*"),
			AU("Braking, gearbox, coupling equipment, non-electrical converters"),
			AV("Combustion equipment"),
			AW("Stationary tooling, treatment equipment"),
			AX("Test and monitoring equipment for plant mainenance"),
			//========================================================================
			B("Mechanical equipment"),
			BB("Storage equipment (vessels, tanks)"),
			BE("Shafts (for erection and maintenance only)"),
			BF("Foundations"),
			BN("Jet pumps, ejectors, injectors"),
			BP("Flow restrictors, limiters, orifices (not metering orifices)"),
			BQ("hHangers, Supports, racks, piping penetrations"),
			BR("Piping, ductwork, chutes"),
			BS("Silencers"),
			//========================================================================
			C("Direct measuring circuits"),
			CB("Radiation variables, e.g. thermal radiation, flame monitoring (other than *CR* or *CQ*)"),
			CD("Density"),
			CE("Electrical variables (e.g. el. current, voltage, el. power, el. frequency)"),
			CF("Flow, rate"),
			CG("Distance, length, position, direction of rotation"),
			CH("Manual input (as manually operated sensor) (e.g. fire detector)"),
			CJ("Power (mechanical, thermal)"),
			CK("Time"),
			CL("Level (also for dividing line)"),
			CM("Moisture, humidity"),
			CP("Pressure"),
			CQ("Quality variables (analysis, material properties other than *DD*, *DM*, *DV*)"),
			CR("Radiation variables"),
			CS("Velocity, speed, frequency (mechanical), acceleration, xx"),
			CT("Temperature"),
			//========================================================================
			D("Closed loop control circuits"),
			DB("Radiation variables, e.g. thermal radiation, flame monitoring"),
			DD("Density"),
			DE("Electrical variables (e.g. current, voltage, power, electric frequency)"),
			DF("Flow, rate"),
			DG("Distance, length, position, direction of rotation"),
			DJ("Power (mechanical, thermal)"),
			DK("Time"),
			DL("Level (also for dividing line)"),
			DM("Moisture, humidity"),
			DP("Pressure"),
			DQ("Quality variables (analysis, material properties), other than *DD*, *DM*,*DV*"),
			DR("Radiation variables"),
			DS("Velocity, speed, frequency (mechanical), acceleration"),
			DT("Temperature"),
			DU("Combined and other variables"),
			DV("Viscosity"),
			DW("Weight, mass"),
			DY("Vibration, expansion"),
			//========================================================================
			E("Analog and binary signal conditioning"),
			EA("Unit control"),
			EB("Group control"),
			EC("Subgroup control"),
			EE("Subloop control, equipment unit changeover"),
			EG("Alarm logics"),
			EH("Hard-wired alarm annunciation system"),
			EJ("Visualization of operation and monitoring displays"),
			EK("Alarm logics"),
			EM("Access control"),
			EN("State-display computer, criterion display"),
			EP("Supervisory computer"),
			EQ("Internal automation (signal processing)"),
			ES("Internal automation (signal conditioning)"),
			EU("Combined analog and binary signal conditioning"),
			EV("Signal transmission, bus coupling"),
			EY("Protective logics, priority, non-equipment-unit-related"),
			EZ("Super-ordinate equipment unit protection"),
			//========================================================================
			F("Indirect measuring circuits"),
			FD("Density"),
			FE("Electrical variables (e.g. electr. Efficiency, power)"),
			FF("Flow, rate"),
			FG("Distance, length, position, direction of rotation"),
			FK("Time"),
			FL("Level (also for dividing line)"),
			FM("Moisture, humidity"),
			FP("Pressure"),
			FQ("Quality variables (analysis, material properties), other than *DD*, *DM*,*DV*"),
			FS("Velocity, speed, frequency (mechanical), acceleration"),
			FT("Temperature"),
			FU("Combined and other variables"),
			FV("Viscosity"),
			FW("Weight, mass"),
			FY("Vibration, expansion"),
			//========================================================================
			G("Electrical equipment"),
			GA("Junction boxes and cable"),
			GB("Cable/busbar penetrations"),
			GH("Electrical and instrumentation and control installation units identified as per process system (e.g. cubicles, boxes)"),
			GK("Information display and operator control equipment for process computers" +
					" and automation systems"),
					GM("Junction boxes for light-current systems of national telecommunication services"),
					GP("Subdistribution /junction boxes for lighting"),
					GQ("Subdistribution /junction boxes for power sockets"),
					GR("DC generating equipment, batteries"),
					GS("Switchgear equipment if not identified under process equipment"),
					GT("Transformer equipment"),
					GU("Converter equipment"),
					GV("Structure-related earthing and lightning protection equipment, surge arrestors"),
					GW("Cabinet power supply equipment"),
					GX("Actuating equipment for electrical variables"),
					GY("Junction boxes for light-current systems (not of national telecommunication services)"),
					GZ("Hangers, supports and racks for electrical and instrumentation and control equipment"),
					//========================================================================
					H("Subassemblies of main and heavy machinery (only to be used in conjunction with *M*=Main machine sets and *X*=Heavy machinery)"),
					HA("Machine stationary assembly"),
					HB("Machine rotating assembly"),
					HD("Bearing assembly");                    

			/**
			 * The full text given to the constant; EquipmentUnit stores only a shortened copy of
			 * it.
			 */
			public final String DESCRIPTION;

			private Code(String description) {
				DESCRIPTION = description;
			}
		}
	}

	/**
	 * The optional last part of a tag. Unlike System and EquipmentUnit, it keeps its code as a
	 * String checked against COMPONENT_MAP, and it stores both the full and the shortened
	 * description.
	 */
	public static class Component {
		public final String CODE;
		/**
		 * The full table text for CODE, taken from COMPONENT_MAP.
		 */
		public final String DESCRIPTION;
		public final String SHORT_DESCRIPTION;
		/**
		 * The two-digit component number, in the range 0 to 99.
		 */
		public final int NUMBER;
		
		Component(final String code, final String number) {
			// The membership test runs before get, so DESCRIPTION is never null, and the
			// replaceAll below cannot meet a null. The code passed in is regex group 8, so it is
			// always two characters.
			if (!COMPONENT_MAP.containsKey(code)) throw new IllegalArgumentException("Unknown component code: " + code);

			CODE = code;
			NUMBER = Integer.parseInt(number, 10);
			DESCRIPTION = COMPONENT_MAP.get(code);
			// Example: "Sensors if not structurally integral with *QP*, metering orifices" has no
			// parentheses and stays unchanged, while "Enclosures (for I&C component protection
			// only)" becomes "Enclosures".
			SHORT_DESCRIPTION = DESCRIPTION.replaceAll(REGEX, "");
		}

		@Override
		public String toString() {
			// Example: code "KP" with number 1 gives "KP01", and "-M" with 3 gives "-M03". The
			// underscore form never reappears, because the hyphen replacement happened before
			// matching.
			return String.format("%s%02d", CODE, NUMBER);
		}        
	}
}
