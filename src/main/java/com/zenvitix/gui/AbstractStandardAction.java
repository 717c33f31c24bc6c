/*
 * Builds Swing actions whose label, mnemonic, accelerator, tool tip and icons come from the nested
 * enum of standard action types. The type constructor copies one enum constant into the action's
 * key/value store and draws a 30x30 icon for button bars and a 20x20 icon for menu items. Icons
 * are drawn by getImage with Java2D on a 20x20 design grid that is scaled to the requested size,
 * using the shared static stroke and rendering hints. The enum's mnemonic, index and accelerator
 * fields are mutable and are read only when an action is constructed, so changes affect only
 * actions created afterwards; the same holds for setStroke.
 */
package com.zenvitix.gui;

import com.zenvitix.FileIO;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

/**
 * This class eases the generation of actions and makes them
 * customisable.<br><br>
 *
 * Every action consists of a name (to be displayed in menus, buttons,
 * etc.), a mnemonic (hot-key with ALT), an accelerator (hot-key without ALT),
 * and a short description (usually shown as tool tip).
 * As default, actions also get a large icon image of size 30x30 and a small
 * one of size 20x20.<br><br>
 *
 * Its enumeration contains standardised actions. They shall be used
 * with instantiating objects of this abstract class or its sub-classes.<br><br>
 *
 * Its static method {@code getImage} serves all of the icon images and
 * uses vector graphics which are scalable without any loss of resolution.
 */
public abstract class AbstractStandardAction extends AbstractAction {

	/**
	 * stroke width to use for drawing images for buttons and menu items
	 */
	private static Stroke stroke = new BasicStroke(2.0f/3, 0, 1);
	
	/**
	 * rendering hints used for anti-aliasing
	 */
	protected static final RenderingHints RENDERING_HINTS = new RenderingHints(
			RenderingHints.KEY_TEXT_ANTIALIASING,
			RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	
	static {
		// Static initialisers run in textual order, so the hint map already exists here and gains
		// shape anti-aliasing next to the text anti-aliasing given to its constructor.
		RENDERING_HINTS.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	}
	
	/**
	 * creates an action with the default name and accelerator
	 * @param type the standardised type of this action
	 */
	public AbstractStandardAction(Type type) {
		// The varargs tool tip is always a one-element array here, whose element is null for types
		// without a short description.
		this(type.name, type.mnemonic, type.accelerator, type.shortDescription);
		// getImage scales its 20-unit grid by min(width, height)/20, so 30x30 draws at factor 1.5
		// and 20x20 at factor 1.0.
		Image image = getImage(type, new Dimension(30, 30)); // for the button bar
		// Whether an image exists depends only on the type, so one null check covers both sizes.
		if (image != null) {
			super.putValue(Action.LARGE_ICON_KEY, new ImageIcon(image));
			image = getImage(type, new Dimension(20, 20)); // for menu items
			super.putValue(Action.SMALL_ICON, new ImageIcon(image));
		}
		// Index 0 means "unset" because most constants pass '\0'; for example SAVE_AS passes 5,
		// which underlines the 'A' in "Save As..." and matches its VK_A mnemonic.
		if (type.mnemonicIndex > 0) {
			super.putValue(Action.DISPLAYED_MNEMONIC_INDEX_KEY, type.mnemonicIndex);
		}
	}
	
	/**
	 * creates an action
	 * @param name the name shown in buttons and menu items
	 * @param mnemonic for alt + mnemonic
	 * @param accelerator a key stroke for this action
	 * @param toolTip optional tool tip
	 */
	public AbstractStandardAction(String name, int mnemonic, KeyStroke accelerator,
			String... toolTip) {
		// All three values are stored even when null or zero; no check is made here.
		super.putValue(Action.NAME, name);
		super.putValue(Action.MNEMONIC_KEY, mnemonic);
		super.putValue(Action.ACCELERATOR_KEY, accelerator);
		// Only the first tool tip is used, and extra arguments are ignored.
		if (toolTip.length > 0) {
			super.putValue(Action.SHORT_DESCRIPTION, toolTip[0]);
		}
	}

	/**
	 * Makes the inherited protected clone public and narrows its return type, so callers need no
	 * cast.
	 */
	@Override
	public AbstractStandardAction clone() throws CloneNotSupportedException {
		return (AbstractStandardAction) super.clone();
	}

	/**
	 * generates images for buttons and menu items from a scalable
	 * vector graphic
	 * @param type the container type of the image
	 * @param size image size in pixels
	 * @return image for a button or menu item, or null for types without image
	 */
	public static BufferedImage getImage(Type type, Dimension size) {
		// ARGB gives a transparent background so that only the drawn strokes and fills show; width
		// and height must both be positive or BufferedImage rejects them.
		BufferedImage out = new BufferedImage(size.width, size.height,
			BufferedImage.TYPE_INT_ARGB);

		// drawing happens on a 20x20 grid scaled to the requested size
		final int FONT_SIZE = 10;
		// Setup order matters: colour, font and stroke are set before scaling, and the metrics are
		// taken at the unscaled 10-point font, so they measure in grid units.
		Graphics2D g = out.createGraphics();
		g.setRenderingHints(RENDERING_HINTS);
		g.setColor(Skin.getForeground());
		g.setFont(new Font("SansSerif", Font.PLAIN, FONT_SIZE));
		g.setStroke(stroke);
		FontMetrics metrics = g.getFontMetrics();
		// For a non-square size such as 40x30 the factor is 1.5, so the icon fills a 30x30 square
		// in the upper left corner and the rest stays transparent.
		double scale = Math.min(size.width, size.height)/20.0;
		g.scale(scale, scale);
		
		// with graphics initialised start to add vector graphics
		Path2D path = new Path2D.Float();
		// Several cases deliberately lack a break and fall into the next case, so one shape is
		// built on another; reordering cases changes those icons.
		switch (type) {
			// These types show their own enum constant name as text instead of a drawing.
			case OPC: case ASC: case ASZ: case BMP: case CSV: case DXF: case SQL: case EPS: case GIF:
			case JPEG: case M: case MAT: case MES: case NC: case PDF: case PNG: case PS:
			case SVG: case TDC: case TIFF: case XLS: case XML: case XMLZ:{
				// draw acronyms
				float fontSize = FONT_SIZE*Math.min(1, 20f/metrics.stringWidth(type.name()));
				g.setFont(g.getFont().deriveFont(fontSize));
				Rectangle2D.Float strBounds = (Rectangle2D.Float) g.getFontMetrics()
					.getStringBounds(type.name(), g);
				// Subtracting half the measured width centres the text horizontally, and a
				// baseline one third of the font size below the centre roughly centres it
				// vertically, e.g. 10 + 8/3 ≈ 12.67 for size 8.
				g.drawString(type.name(), 10 - strBounds.width/2, 10 + fontSize/3);
				break;
			}
			case ABOUT:
			case HELP: {
				// draw question marks with correct centring
				int charWidth = metrics.charWidth('?');
				// 40/3 ≈ 13.33 equals 10 + FONT_SIZE/3, the same vertical centring rule the
				// acronyms use at full size.
				g.drawString("?", 10 - charWidth/2f, 40/3f);
				break;
			}
			// Falls through into SUBTRACT, so ADD and CENTRE get a plus sign from this vertical
			// bar and the following horizontal bar.
			case ADD: case CENTRE: {
				// draw vertical line
				g.drawLine(10, 5, 10, 15);
			}
			// Reached directly, SUBTRACT draws only the horizontal bar, a minus sign.
			case SUBTRACT: {
				// draw horizontal line
				g.drawLine(5, 10, 15, 10);
				break;
			}
			// A six-sided outline plus three inner edges meeting at (11, 12).
			case AXES: {
				g.drawPolygon(new int[] { 5, 9, 15, 15, 11, 5 },
					new int[] { 13, 15, 14, 7, 5, 6 }, 6);
				path.moveTo(6, 12.9);
				path.lineTo(11, 12);
				path.lineTo(11, 6);
				path.moveTo(11, 12);
				path.lineTo(14, 13.5);
				g.draw(path);
				break;
			}
			// Two page outlines curve down to meet at the spine between x = 9 and 11, with the
			// bottom dipping to y = 15.
			case BOOK: {
				path.moveTo(4, 5);
				path.quadTo(10, 5, 10, 8);
				path.quadTo(10, 5, 16, 5);
				path.lineTo(16, 14);
				path.quadTo(11, 13, 11, 15);
				path.lineTo(9, 15);
				path.quadTo(9, 13, 4, 14);
				path.closePath();
				g.draw(path);
				break;
			}
			// Two diagonals from corner to corner of the 6..14 square form an X.
			case CLOSE: case EXIT: case CANCEL: case DISCARD: {
				path.moveTo(6, 14);
				path.lineTo(14, 6);
				path.moveTo(6, 6);
				path.lineTo(14, 14);
				g.draw(path);
				break;
			}
			// A back sheet drawn only partly and an overlapping front sheet offset to the lower
			// right, whose upper right corner is cut diagonally.
			case COPY: {
				path.moveTo(10, 5);
				path.lineTo(9, 4);
				path.lineTo(6 - 2, 4);
				path.lineTo(6 - 2, 10 + 4);
				path.lineTo(9 - 2, 10 + 4);
				path.moveTo(8, 6);
				path.lineTo(8, 10 + 6);
				path.lineTo(10 + 6, 10 + 6);
				path.lineTo(10 + 6, 3 + 6);
				path.lineTo(7 + 6, 6);
				path.closePath();
				g.draw(path);
				break;
			}
			// Two loops, each continued by a straight blade to the opposite side; the blades cross
			// at the centre.
			case CUT: {
				path.moveTo(5, 8);
				path.curveTo(8, 10, 9, 8, 6, 6);
				path.curveTo(3, 4, 2, 6, 5, 8);
				path.lineTo(15, 13);
				g.draw(path);
				path.moveTo(5, 12);
				path.curveTo(8, 10, 9, 12, 6, 14);
				path.curveTo(3, 16, 2, 14, 5, 12);
				path.lineTo(15, 7);
				g.draw(path);
				break;
			}
			// Ten vertices alternate between outer radius 5 and inner radius r = 2 in 36° steps (s
			// = π/5), starting at the top, so the outer points lie 72° apart and form a
			// five-pointed star around the origin.
			case FAVOURITE: {
				double r = 2, s = Math.PI/5;
				double[][] gon = { { Math.sin(s), Math.cos(s) }, { Math.sin(2*s), Math.cos(2*s) },
					{ Math.sin(3*s), Math.cos(3*s) }, { Math.sin(4*s), Math.cos(4*s) } };
				path.moveTo(0, -5);
				path.lineTo(-r*gon[0][0], -r*gon[0][1]);
				path.lineTo(-5*gon[1][0], -5*gon[1][1]);
				path.lineTo(-r*gon[2][0], -r*gon[2][1]);
				path.lineTo(-5*gon[3][0], -5*gon[3][1]);
				path.lineTo(0, r);
				path.lineTo(5*gon[0][0], 5*gon[0][1]);
				path.lineTo(r*gon[1][0], r*gon[1][1]);
				path.lineTo(5*gon[2][0], 5*gon[2][1]);
				path.lineTo(r*gon[3][0], r*gon[3][1]);
				path.closePath();
				// The star is built around the origin and is then moved to the grid centre (10,
				// 10).
				path.transform(AffineTransform.getTranslateInstance(10, 10));
				g.draw(path);
				break;
			}
			// Falls through ZOOM_OUT into FIND, so the plus sign sits inside the magnifier lens
			// centred at (9, 9).
			case ZOOM_IN: {
				// vertical bar of the plus sign
				g.drawLine(9, 7, 9, 11);
			}
			// Falls through into FIND; reached directly it gives a minus inside the lens.
			case ZOOM_OUT: {
				// horizontal bar, then the magnifier below
				g.drawLine(7, 9, 11, 9);
			}
			case FIND: {
				g.drawOval(5, 5, 8, 8);
				// The lens has centre (9, 9) and radius 4, so the point at 45° on its rim is 9 +
				// 4·√2/2 ≈ 11.83 on both axes; the handle starts there and runs to (15, 15).
				double tangent = 9 + 4*Math.sqrt(2)/2;
				path.moveTo(tangent, tangent);
				path.lineTo(15, 15);
				g.draw(path);
				break;
			}
			// A right-pointing triangle with a small "K" inside.
			case GAIN: {
				path.moveTo(4, 3);
				path.lineTo(18, 10);
				path.lineTo(4, 17);
				path.closePath();
				g.draw(path);
				g.setFont(g.getFont().deriveFont(8f));
				g.drawString("K", 5, 13);
				break;
			}
			// A fraction bar with "1" above and "s" below, drawn in an 8-point font.
			case STEP: {
				path.moveTo(7, 10);
				path.lineTo(13, 10);
				g.draw(path);
				g.setFont(g.getFont().deriveFont(8f));
				g.drawString("1", 8, 8);
				g.drawString("s", 8, 18);
				break;
			}
			// The same fraction layout with "s²" as the denominator, built from a superscript-two
			// character.
			case RAMP: {
				path.moveTo(6, 10);
				path.lineTo(14, 10);
				g.draw(path);
				g.setFont(g.getFont().deriveFont(8f));
				g.drawString("1", 8, 8);
				g.drawString("s"+'\u00B2', 7, 18);
				break;
			}
			// The denominator is "s + " in SansSerif followed by a Greek alpha in a Serif font
			// placed after it at x = 14.
			case EXP_DECAY: {
				path.moveTo(2, 10);
				path.lineTo(18, 10);
				g.draw(path);
				g.setFont(g.getFont().deriveFont(8f));
				g.drawString("1", 8, 8);
				g.drawString("s + ", 2, 18);
				g.setFont(new Font("Serif", Font.PLAIN, 8));
				g.drawString("\u03B1", 14, 18);
				break;
			}
			// The Greek tau is drawn at x = 2, in front of "s+1", so the denominator reads as
			// tau·s + 1.
			case LOW_PASS: {
				path.moveTo(2, 10);
				path.lineTo(18, 10);
				g.draw(path);
				g.setFont(g.getFont().deriveFont(8f));
				g.drawString("1", 8, 8);
				g.drawString("s+1", 6, 18);
				g.setFont(new Font("Serif", Font.PLAIN, 8));
				g.drawString("\u03C4", 2, 18);
				break;
			}
			// A closed shackle whose curve ends at y = 8, both legs reaching down into the body at
			// y = 10.
			case LOCK: {
				g.drawRect(6, 10, 8, 5);
				path.moveTo(13, 10);
				path.lineTo(13, 8);
				path.curveTo(13, 5, 7, 5, 7, 8);
				path.lineTo(7, 10);
				g.draw(path);
				break;
			}
			// The shackle is raised two units and its left leg stops at y = 8, above the body, so
			// it looks open.
			case UNLOCK: {
				g.drawRect(6, 10, 8, 5);
				path.moveTo(13, 10);
				path.lineTo(13, 6);
				path.curveTo(13, 3, 7, 3, 7, 6);
				path.lineTo(7, 8);
				g.draw(path);
				break;
			}
			// The closed path is the envelope flap; the open path below it forms the sides and
			// bottom.
			case MAIL: {
				path.moveTo(3, 5);
				path.lineTo(9, 11);
				path.lineTo(11, 11);
				path.lineTo(17, 5);
				path.closePath();
				path.moveTo(3, 6);
				path.lineTo(3, 15);
				path.lineTo(17, 15);
				path.lineTo(17, 6);
				g.draw(path);
				break;
			}
			case WEB: {
				// globe with a tilted equator and meridians
				g.drawOval(5, 5, 10, 10);
				path.moveTo(10, 5);
				path.lineTo(10, 15);
				// The Arc2D angles run from 180° through 270° to 360°, which gives the lower half
				// of an ellipse 10 wide and 6 high around the centre, added to the path as a
				// separate segment.
				path.append(new Arc2D.Float(5, 7, 10, 6, 180, 180, Arc2D.OPEN), false);
				// Rotating the whole path by 0.3 rad about (10, 10) tilts both the vertical line
				// and the equator.
				path.transform(AffineTransform.getRotateInstance(0.3, 10, 10));
				g.draw(path);
				// The path is replaced so the next rotation acts only on this half-ellipse (90° to
				// 270°) and not on the shapes already drawn.
				path = new Path2D.Double(new Arc2D.Float(7, 5, 6, 10, 90, 180, Arc2D.OPEN));
				path.transform(AffineTransform.getRotateInstance(0.6, 10, 10));
				g.draw(path);
				// The other half (270° to 450°) is drawn without rotation.
				path = new Path2D.Double(new Arc2D.Float(7, 5, 6, 10, 270, 180, Arc2D.OPEN));
				g.draw(path);
				break;
			}
			case REPORT: {
				// text lines, then the page below
				path.moveTo(8, 8);
				path.lineTo(11, 8);
				path.moveTo(8, 10);
				path.lineTo(13, 10);
				path.moveTo(8, 12);
				path.lineTo(12, 12);
			}
			// A page whose upper right corner is cut diagonally from (14, 8) to (11, 5); REPORT
			// reaches here with its text lines already in the path, so they are drawn together.
			case NEW: {
				path.moveTo(6, 5);
				path.lineTo(6, 15);
				path.lineTo(14, 15);
				path.lineTo(14, 8);
				path.lineTo(11, 5);
				path.closePath();
				g.draw(path);
				break;
			}
			// A folder outline with a tab, and a front flap slanting from (7, 9) down to (4, 15)
			// to suggest an open folder.
			case OPEN: case RECENT: {
				path.moveTo(14, 9);
				path.lineTo(14, 6);
				path.lineTo(9, 6);
				path.lineTo(8, 5);
				path.lineTo(5, 5);
				path.lineTo(4, 6);
				path.lineTo(4, 15);
				path.moveTo(7, 9);
				path.lineTo(4, 15);
				path.lineTo(14, 15);
				path.lineTo(17, 9);
				path.closePath();
				g.draw(path);
				break;
			}
			// The top of a sheet with one corner cut, standing above a 12x5 printer body.
			case PAGE_SETUP: case PRINT: case PRINT_SELECTION: {
				path.moveTo(14, 10);
				path.lineTo(14, 7);
				path.lineTo(11, 4);
				path.lineTo(6, 4);
				path.lineTo(6, 10);
				g.draw(path);
				g.drawRect(4, 11, 12, 5);
				break;
			}
			// A clipboard outline behind a sheet offset to the lower right, whose upper right
			// corner is cut.
			case PASTE: {
				path.moveTo(14, 6);
				path.lineTo(14, 4);
				path.lineTo(12, 4);
				path.lineTo(11, 3);
				path.lineTo(7, 3);
				path.lineTo(7 - 1, 10 - 6);
				path.lineTo(4, 10 - 6);
				path.lineTo(4, 5 + 10);
				path.lineTo(4 + 3, 5 + 10);
				path.moveTo(8, 6);
				path.lineTo(8, 6 + 10);
				path.lineTo(16, 6 + 10);
				path.lineTo(16, 6 + 3);
				path.lineTo(13, 6);
				path.closePath();
				g.draw(path);
				break;
			}
			case PERCENTAGE: {
				// Centred like the question mark: half the character width left of x = 10, on
				// baseline 40/3.
				int charWidth = metrics.charWidth('%');
				g.drawString("%", 10 - charWidth/2f, 40/3f);
				break;
			}
			// drawArc counts degrees anticlockwise from three o'clock, so 45° plus 270° leaves the
			// gap on the right, and the filled arrowhead sits at the upper end of the arc.
			case REDO: case RELOAD: {
				g.drawArc(5, 5, 10, 10, 45, 270);
				path.moveTo(11, 7);
				path.lineTo(16, 9);
				path.lineTo(14, 4);
				path.closePath();
				g.fill(path);
				break;
			}
			// A disk outline with one lower corner cut, plus a shutter rectangle from x = 7 to 13
			// hanging from the top edge.
			case SAVE: case SAVE_AS: case EXPORT: {
				path.moveTo(5, 5);
				path.lineTo(5, 10 + 4);
				path.lineTo(6, 10 + 5);
				path.lineTo(10 + 5, 10 + 5);
				path.lineTo(10 + 5, 5);
				path.closePath();
				path.moveTo(7, 5);
				path.lineTo(7, 9);
				path.lineTo(10 + 3, 9);
				path.lineTo(10 + 3, 5);
				g.draw(path);
				break;
			}
			case UNDO: {
				// Mirrors REDO: starting at 225° leaves the gap on the left, and the arrowhead
				// sits at the upper left.
				g.drawArc(5, 5, 10, 10, 225, 270);
				path.moveTo(9, 7);
				path.lineTo(4, 9);
				path.lineTo(6, 4);
				path.closePath();
				g.fill(path);
				break;
			}
			// A curved stroke rising to the upper right, ending in a filled arrowhead.
			case UNDOCK: {
				path.moveTo(7, 17);
				path.quadTo(7, 11, 11.5f, 6.5f);
				g.draw(path);
				// A fresh path is needed because filling the curve's path would also fill the area
				// under the curve.
				path = new Path2D.Float();
				path.moveTo(10, 5);
				path.lineTo(10 + 5, 5 - 2);
				path.lineTo(10 + 3, 5 + 3);
				path.closePath();
				g.fill(path);
				break;
			}
			case PAUSE: {
				// Two tall 3x10 bars, shifted two units right so the pair is centred.
				g.drawRect(4 + 2, 5, 3, 10);
				g.drawRect(9 + 2, 5, 3, 10);
				break;
			}
			case PLAY: case END: case PAGE_DOWN: {
				// Only END gets the bar at x = 15..17 behind the tip of the shared right-pointing
				// triangle.
				if (type == Type.END) {
					g.drawRect(10 + 5, 5, 2, 10);
				}
				path.moveTo(10 + 5, 10);
				path.lineTo(5, 5);
				path.lineTo(5, 10 + 5);
				path.closePath();
				g.draw(path);
				break;
			}
			case RECORD: {
				// The fill colour is fixed red here instead of the skin foreground.
				g.setColor(new Color(0xBB0000));
				g.fillOval(5, 5, 10, 10);
				break;
			}
			case HOME: {
				// Falls into PAGE_UP, adding a bar at x = 3..5 in front of the tip of the
				// left-pointing triangle.
				g.drawRect(3, 5, 2, 10);
			}
			case PAGE_UP: {
				path.moveTo(5, 10);
				path.lineTo(10 + 5, 10 + 5);
				path.lineTo(10 + 5, 5);
				path.closePath();
				g.draw(path);
				break;
			}
			case STOP: {
				// A plain 10x10 square.
				g.drawRect(5, 5, 10, 10);
				break;
			}
			case UP_LEFT: {
				// Java2D turns positive angles from +x toward +y, which looks clockwise on screen,
				// so the left arrow drawn next points up-left after this π/4 turn about the
				// centre.
				g.rotate(Math.PI/4, 10, 10);
			}
			case LEFT: {
				g.drawLine(9, 10, 16, 10);
				path.moveTo(9, 8);
				path.lineTo(4, 10);
				path.lineTo(9, 12);
				path.closePath();
				g.fill(path);
				break;
			}
			case UP_RIGHT: {
				// Turns the UP arrow clockwise by 45° about the centre, so it points up-right.
				g.rotate(Math.PI/4, 10, 10);
			}
			case UP: {
				g.drawLine(10, 9, 10, 16);
				path.moveTo(8, 9);
				path.lineTo(10, 4);
				path.lineTo(12, 9);
				path.closePath();
				g.fill(path);
				break;
			}
			case DOWN_RIGHT: {
				// Turns the RIGHT arrow clockwise by 45° about the centre, so it points
				// down-right.
				g.rotate(Math.PI/4, 10, 10);
			}
			case RIGHT: {
				g.drawLine(5, 10, 11, 10);
				path.moveTo(11, 8);
				path.lineTo(16, 10);
				path.lineTo(11, 12);
				path.closePath();
				g.fill(path);
				break;
			}
			case DOWN_LEFT: {
				// Turns the DOWN arrow clockwise by 45° about the centre, so it points down-left.
				g.rotate(Math.PI/4, 10, 10);
			}
			case DOWN: {
				g.drawLine(10, 5, 10, 11);
				path.moveTo(8, 11);
				path.lineTo(10, 16);
				path.lineTo(12, 11);
				path.closePath();
				g.fill(path);
				break;
			}
			case SCALE: {
				// Uses the same shrink-to-fit and centring rule as the acronyms, applied to a
				// fixed label.
				String label = "1:1:1";
				float fontSize = FONT_SIZE*Math.min(1, 20f/metrics.stringWidth(label));
				g.setFont(g.getFont().deriveFont(fontSize));
				Rectangle2D.Float strBounds = (Rectangle2D.Float) g.getFontMetrics()
					.getStringBounds(label, g);
				g.drawString(label, 10 - strBounds.width/2, 10 + fontSize/3);
				break;
			}
			// The axis letters use the unchanged 10-point font, so their positions are tuned to
			// that size.
			case X_Y: {
				path.moveTo(5, 5);
				path.lineTo(5, 15);
				path.lineTo(15, 15);
				g.draw(path);
				g.drawString("x", 13, 13);
				g.drawString("y", 7, 7);
				break;
			}
			// Three axes leave the point (5, 13): one up, one down-right and one up-right, each
			// with its letter near the end.
			case X_Y_Z: {
				path.moveTo(5, 5);
				path.lineTo(5, 13);
				path.lineTo(13, 16);
				path.moveTo(5, 13);
				path.lineTo(13, 10);
				g.draw(path);
				g.drawString("x", 13, 18);
				g.drawString("y", 13, 9);
				g.drawString("z", 6, 7);
				break;
			}
			case X_Z: {
				path.moveTo(5, 5);
				path.lineTo(5, 15);
				path.lineTo(15, 15);
				g.draw(path);
				g.drawString("x", 13, 13);
				g.drawString("z", 7, 7);
				break;
			}
			case Y_Z: {
				path.moveTo(5, 5);
				path.lineTo(5, 15);
				path.lineTo(15, 15);
				g.draw(path);
				g.drawString("y", 13, 13);
				g.drawString("z", 7, 7);
				break;
			}
			// A baseline with a symmetric bell-shaped curve above it, peaking at (10, 5).
			case STATS: {
				path.moveTo(5, 15);
				path.lineTo(15, 15);
				path.moveTo(5, 13);
				path.curveTo(7, 13, 8, 5, 10, 5);
				path.curveTo(12, 5, 13, 13, 15, 13);
				g.draw(path);
				break;
			}
			// Axes with a curve that rises to a sharp peak at (10, 5) and then levels off at y =
			// 13.
			case SPECTRAL: {
				path.moveTo(5, 5);
				path.lineTo(5, 15);
				path.lineTo(15, 15);
				path.moveTo(7, 8);
				path.quadTo(9, 10, 10, 5);
				path.quadTo(10, 13, 15, 13);
				g.draw(path);						
				break;
			}
			// Three stacked slanted sheets; only the top one is closed, and the lower ones show
			// just their visible edges.
			case BATCH: {
				path.moveTo(8, 4);
				path.lineTo(4, 10);
				path.lineTo(12, 10);
				path.lineTo(16, 4);
				path.closePath();
				path.moveTo(6, 10);
				path.lineTo(4, 13);
				path.lineTo(12, 13);
				path.lineTo(16, 7);
				path.lineTo(14, 7);
				path.moveTo(6, 13);
				path.lineTo(4, 16);
				path.lineTo(12, 16);
				path.lineTo(16, 10);
				path.lineTo(14, 10);
				g.draw(path);						
				break;
			}
			case SYSTEM: {
				// An input line with a filled arrowhead entering a 10x10 block at x = 8.
				g.drawLine(0, 10, 3, 10);
				path.moveTo(3, 8);
				path.lineTo(8, 10);
				path.lineTo(3, 12);
				path.closePath();
				g.fill(path);
				g.drawRect(8, 5, 10, 10);
				break;
			}
			case BLOCK_LIBRARY: {
				// Four small shapes in a 2x2 layout: a rectangle, a triangle, a circle and a
				// square.
				g.drawRect(5, 5, 3, 4);
				path.moveTo(11, 5);
				path.lineTo(15, 7);
				path.lineTo(11, 9);
				path.closePath();
				g.draw(path);
				g.drawOval(5, 11, 4, 4);
				g.drawRect(11, 11, 4, 4);
				break;
			}
			case SINGLE: {
				// A single portrait page.
				g.drawRect(6, 5, 7, 10);
				break;
			}
			case CONTINUOUS: {
				// The bottom of one page and the top of the next, separated by a gap at y = 8..10.
				path.moveTo(6, 5);
				path.lineTo(6, 8);
				path.lineTo(14, 8);
				path.lineTo(14, 5);
				path.moveTo(6, 15);
				path.lineTo(6, 10);
				path.lineTo(14, 10);
				path.lineTo(14, 15);
				g.draw(path);
				break;
			}
			case CONT_FACING: {
				// Two portrait pages side by side.
				g.drawRect(2, 5, 7, 10);
				g.drawRect(11, 5, 7, 10);
				break;
			}
			default: {
				// Types without a case get no image; the constructor then sets no icons.
				return null;
			}
		}
		return out;
	}
	
	/**
	 * returns the small 20x20 icon associated with this action
	 * @return the small icon
	 */
	public ImageIcon getSmallIcon() {
		// Null when the action was built with the String constructor or for a type without an
		// image.
		return (ImageIcon) getValue(Action.SMALL_ICON);
	}
	
	/**
	 * generates a button with this action
	 * @return a button with this action
	 */
	public JButton makeButton() {
		// Clearing the text leaves an icon-only button, which Swing fills from the action's large
		// icon when present, falling back to the small icon.
		JButton out = new JButton(this);
		out.setText(null);
		return out;
	}
	
	/**
	 * generates a button with text
	 * @return a button with text
	 */
	public JButton makeTextButton() {
		// The action name must be non-null; every dot is removed, so "Open..." becomes "Open".
		JButton out = new JButton(this);
		String name = (String) getValue(Action.NAME);
		out.setText(name.replaceAll("\\.", ""));
		out.setPreferredSize(new Dimension(40, 40));
		return out;
	}
	
	/**
	 * generates a toggle button
	 * @return a toggle button
	 */
	public JToggleButton makeToggleButton() {
		// Icon-only like makeButton, but the button keeps a selected state between clicks.
		JToggleButton out = new JToggleButton(this);
		out.setText(null);
		return out;
	}		
	
	/**
	 * sets the stroke used to generate images for buttons and menu items,
	 * adjust this to the resolution of your desired application
	 * @param stroke the stroke used to draw all vector images
	 */
	public static void setStroke(Stroke stroke) {		
		// Shared by all future getImage calls; icons already created keep the stroke they were
		// drawn with.
		AbstractStandardAction.stroke = stroke;
	}
	
	/**
	 * an enumeration for standardised actions
	 */
	public enum Type {

		/**
		 * Arguments are, in order: mnemonic key code, index of the underlined character in the
		 * name (0 for none), accelerator or null, display name, and tool tip or null.
		 */
		ABOUT(KeyEvent.VK_A, '\0', null, "About", null),
		ADD(KeyEvent.VK_A, '\0', null, "Add", null),
		AXES('\0', '\0', null, "Show Axes", "Shows or hides the axes system"),
		SUBTRACT(KeyEvent.VK_S, '\0', null, "Subtract", null),
		HELP(KeyEvent.VK_H, '\0', KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "Help", null),
		RELOAD(KeyEvent.VK_R, '\0', KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "Reload", null),
		NEW(KeyEvent.VK_N, '\0', KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK), "New", null),
		OPEN(KeyEvent.VK_O, '\0', KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK), "Open...", null),
		RECENT(KeyEvent.VK_R, '\0', null, "Open Recent", null),
		SAVE(KeyEvent.VK_S, '\0', KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK), "Save", null),
		SAVE_AS(KeyEvent.VK_A, 5, KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0), "Save As...", null),
		EXPORT(KeyEvent.VK_E, '\0', null, "Export...", null),
		MAIL(KeyEvent.VK_M, '\0', null, "Send as E-mail...", null),
		WEB(KeyEvent.VK_W, '\0', null, "Web", null),
		FAVOURITE(KeyEvent.VK_F, '\0', null, "Favourite", null),
		CLOSE(KeyEvent.VK_C, '\0', KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_DOWN_MASK), "Close", null),
		EXIT(KeyEvent.VK_X, '\0', KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.ALT_DOWN_MASK), "Exit", null),
		/**
		 * VK_UNDEFINED stores a mnemonic code that matches no key.
		 */
		LOCK(KeyEvent.VK_UNDEFINED, '\0', null, "Lock", null),
		UNLOCK(KeyEvent.VK_UNDEFINED, '\0', null, "Unlock", null),
		PAGE_SETUP(KeyEvent.VK_G, '\0', null, "Page Setup...", "Opens the page setup dialog"),
		PRINT(KeyEvent.VK_P, '\0', KeyStroke.getKeyStroke(KeyEvent.VK_P,
			InputEvent.CTRL_DOWN_MASK), "Print...", "Opens the print dialog for a screenshot"),
		PRINT_SELECTION(KeyEvent.VK_UNDEFINED, '\0', KeyStroke.getKeyStroke(KeyEvent.VK_P,
			InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "Print Selection...", "Prints selection (Ctrl+Shift+P)"),
		FIND(KeyEvent.VK_F, '\0', KeyStroke.getKeyStroke(KeyEvent.VK_F,
			InputEvent.CTRL_DOWN_MASK), "Find", null),
		CUT(KeyEvent.VK_T, '\0', KeyStroke.getKeyStroke(KeyEvent.VK_X,
			InputEvent.CTRL_DOWN_MASK), "Cut", "Cuts (Ctrl+X)"),
		COPY(KeyEvent.VK_C, '\0', KeyStroke.getKeyStroke(KeyEvent.VK_C,
			InputEvent.CTRL_DOWN_MASK), "Copy", "Copies (Ctrl+C)"),
		PASTE(KeyEvent.VK_P, '\0', KeyStroke.getKeyStroke(KeyEvent.VK_V,
			InputEvent.CTRL_DOWN_MASK), "Paste", "Pastes (Ctrl+V)"),
		UNDO(KeyEvent.VK_U, '\0', KeyStroke.getKeyStroke(KeyEvent.VK_Z,
			InputEvent.CTRL_DOWN_MASK), "Undo", "Undoes last edit"),
		REDO(KeyEvent.VK_R, '\0', KeyStroke.getKeyStroke(KeyEvent.VK_Y,
			InputEvent.CTRL_DOWN_MASK), "Redo", "Redoes last edit"),
		/**
		 * KeyStroke.getKeyStroke(char) makes a key-typed stroke, so the typed character triggers
		 * it no matter which physical key produced it.
		 */
		ZOOM_IN(KeyEvent.VK_I, '\0', KeyStroke.getKeyStroke('+'), "Zoom In", "Zooms in (+)"),
		ZOOM_OUT(KeyEvent.VK_O, 5, KeyStroke.getKeyStroke('-'), "Zoom Out", "Zooms out (-)"),
		UNDOCK(KeyEvent.VK_U, '\0', null, "Undock", "Undocks this window"),
		OPC(KeyEvent.VK_O, '\0', null, "OPC", "Open Platform Communications"),
		GAIN(KeyEvent.VK_G, '\0', null, "Gain", "Adds a gain block"),
		STEP(KeyEvent.VK_D, '\0', null, "Unit Step", "Adds a unit step block"),
		RAMP(KeyEvent.VK_D, '\0', null, "Ramp", "Adds a ramp block"),
		EXP_DECAY(KeyEvent.VK_D, '\0', null, "Exponential Decay", "Adds an exponential decay block"),
		LOW_PASS(KeyEvent.VK_L, '\0', null, "Low-Pass Filter", "Adds a low-pass filter block"),
		/**
		 * The tool tips of these file-format types come from the matching FileIO type
		 * descriptions.
		 */
		ASC(KeyEvent.VK_UNDEFINED, '\0', null, "ASCII Plain Text...",
			FileIO.Type.ASC.getDescription()),
		ASZ(KeyEvent.VK_A, '\0', null, "Annotated Signal...",
			FileIO.Type.ASZ.getDescription()),
		BMP(KeyEvent.VK_B, '\0', null, "Bitmap...",
			FileIO.Type.BMP.getDescription()),
		CSV(KeyEvent.VK_C, '\0', null, "Comma-Separated Values...",
			FileIO.Type.CSV.getDescription()),
		DXF(KeyEvent.VK_D, '\0', null, "Drawing Exchange Format...",
			FileIO.Type.DXF.getDescription()),		
		SQL(KeyEvent.VK_S, '\0', null, "MySQL Database...",
			FileIO.Type.SQL.getDescription()),
		EPS(KeyEvent.VK_E, '\0', null, "Encapsulated PostScript...",
			FileIO.Type.EPS.getDescription()),
		GIF(KeyEvent.VK_G, '\0', null, "Graphics Interchange Format...",
			FileIO.Type.GIF.getDescription()),
		JPEG(KeyEvent.VK_J, '\0', null, "JPEG...",
			FileIO.Type.JPEG.getDescription()),
		M(KeyEvent.VK_M, '\0', null, "MATLAB...",
			FileIO.Type.M.getDescription()),
		MAT(KeyEvent.VK_M, '\0', null, "MATLAB...",
			FileIO.Type.MAT.getDescription()),
		MES(KeyEvent.VK_UNDEFINED, '\0', null, "Messhaus Data Files...",
			FileIO.Type.MES.getDescription()),
		NC(KeyEvent.VK_N, '\0', null, "NetCDF-3...",
			FileIO.Type.NC.getDescription()),
		PDF(KeyEvent.VK_P, '\0', null, "Portable Document Format...",
			FileIO.Type.PDF.getDescription()),
		PNG(KeyEvent.VK_G, '\0', null, "Portable Network Graphics...",
			FileIO.Type.PNG.getDescription()),
		PS(KeyEvent.VK_P, '\0', null, "PostScript...",
			FileIO.Type.PS.getDescription()),
		SVG(KeyEvent.VK_S, '\0', null, "Scalable Vector Graphics...",
			FileIO.Type.SVG.getDescription()),
		TDC(KeyEvent.VK_UNDEFINED, '\0', null, "DCDAT Files...",
			FileIO.Type.TDC.getDescription()),		
		TIFF(KeyEvent.VK_T, '\0', null, "Tagged Image File Format...",
			FileIO.Type.TIFF.getDescription()),
		/**
		 * The spreadsheet action takes the description of the combined XLS_XLSX file type.
		 */
		XLS(KeyEvent.VK_X, '\0', null, "Spreadsheet...",
			FileIO.Type.XLS_XLSX.getDescription()),
		XML(KeyEvent.VK_L, '\0', null, "Extensible Markup Language...",
			FileIO.Type.XML.getDescription()),
		XMLZ(KeyEvent.VK_Z, '\0', null, "Compressed Extensible Markup Language...",
			FileIO.Type.XMLZ.getDescription()),
		REPORT(KeyEvent.VK_R, '\0', null, "Report", null),
		BOOK(KeyEvent.VK_B, '\0', null, "Book", null),
		CANCEL(KeyEvent.VK_C, '\0', null, "Cancel", null),
		DISCARD(KeyEvent.VK_D, '\0', null, "Discard", null),			
		STOP(KeyEvent.VK_S, '\0', null, "Stop", null),
		PAUSE(KeyEvent.VK_A, '\0', null, "Pause", null),
		PLAY(KeyEvent.VK_P, '\0', null, "Play", null),
		RECORD(KeyEvent.VK_R, '\0', null, "Record", null),
		PERCENTAGE(KeyEvent.VK_P, '\0', KeyStroke.getKeyStroke(KeyEvent.VK_P,
			InputEvent.ALT_DOWN_MASK), "Percentage Scale", "Toggles percentage scale"),
		UP_LEFT(KeyEvent.VK_UNDEFINED, '\0', KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD7,
			0), "Go Up Left", "Goes up left (Numpad 7)"),
		UP(KeyEvent.VK_UNDEFINED, '\0', KeyStroke.getKeyStroke(KeyEvent.VK_UP,
			0), "Go Up", "Goes up (Arrow Up)"),
		UP_RIGHT(KeyEvent.VK_UNDEFINED, '\0', KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD9,
			0), "Go Up Right", "Goes up right (Numpad 9)"),
		LEFT(KeyEvent.VK_UNDEFINED, '\0', KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,
			0), "Go Left", "Goes left (Arrow Left)"),
		CENTRE(KeyEvent.VK_UNDEFINED, '\0', KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD5,
			0), "Go Centre", "Goes centre (Numpad 5)"),
		RIGHT(KeyEvent.VK_UNDEFINED, '\0', KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,
			0), "Go Right", "Goes right (Arrow Right)"),
		DOWN_LEFT(KeyEvent.VK_UNDEFINED, '\0', KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD1,
			0), "Go Down Left", "Goes down left (Numpad 1)"),
		DOWN(KeyEvent.VK_UNDEFINED, '\0', KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,
			0), "Go Down", "Goes down (Arrow Down)"),
		DOWN_RIGHT(KeyEvent.VK_UNDEFINED, '\0', KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD3,
			0), "Go Down Right", "Goes down right (Numpad 3)"),
		SCALE(KeyEvent.VK_UNDEFINED, '\0', null, "Scale", null),	
		X_Y(KeyEvent.VK_UNDEFINED, '\0', null, "X-Y View", "X-Y view"),
		X_Y_Z(KeyEvent.VK_UNDEFINED, '\0', null, "3D Axes", "3D axes"),
		X_Z(KeyEvent.VK_UNDEFINED, '\0', null, "X-Z View", "X-Z view"),
		Y_Z(KeyEvent.VK_UNDEFINED, '\0', null, "Y-Z View", "Y-Z view"),
		STATS(KeyEvent.VK_UNDEFINED, '\0', null, "Statistics", null),	
		SPECTRAL(KeyEvent.VK_UNDEFINED, '\0', null, "Spectral Analysis", null),
		BATCH(KeyEvent.VK_B, '\0', null, "Batch", null),
		SYSTEM(KeyEvent.VK_UNDEFINED, '\0', null, "System", null),
		/**
		 * Index 6 underlines the 'L' in "Block Library".
		 */
		BLOCK_LIBRARY(KeyEvent.VK_UNDEFINED, 6, KeyStroke.getKeyStroke(KeyEvent.VK_L,
			InputEvent.CTRL_DOWN_MASK), "Block Library", null),
		// pages
		HOME(KeyEvent.VK_F, '\0', KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0),
			"First Page", "Goes to the first page (Home)"),
		PAGE_UP(KeyEvent.VK_P, '\0', KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP,
			0), "Previous Page", "Goes to the previous page (Page Up)"),
		PAGE_DOWN(KeyEvent.VK_N, '\0', KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN,
			0), "Next Page", "Goes to the next page (Page Down)"),
		END(KeyEvent.VK_L, '\0', KeyStroke.getKeyStroke(KeyEvent.VK_END, 0),
			"Last Page", "Goes to the last page (End)"),
		SINGLE(KeyEvent.VK_S, '\0', null,"Single Page", "Selects single page view"),
		CONTINUOUS(KeyEvent.VK_C, '\0', null, "Continuous", "Selects continuous page view"),
		CONT_FACING(KeyEvent.VK_T, '\0', null, "Two Page", "Selects two-page view");

		/**
		 * tool tip in case of mouse hovering above menu item
		 * or button
		 */
		public final String shortDescription;

		/**
		 * mnemonic for alt + mnemonic, means the key code to be
		 * used for taking as ALT shortcut for this action
		 */
		public int mnemonic;

		/**
		 * defines the character that should be highlighted as
		 * ALT shortcut
		 */
		public int mnemonicIndex;

		/**
		 * key stroke accelerator for non-ALT shortcut for this action
		 */
		public KeyStroke accelerator;

		/**
		 * name of action displayed in menus
		 */
		public final String name;

		/**
		 * creates a standardised action type
		 * @param mnemonic alt + mnemonic, means the mnemonic is taken as
		 *                 alternative (ALT + mnemonic)
		 * @param mnemonicIndex mnemonic index in a string starting 0, means the
		 *               index of the mnemonic
		 * @param accelerator the action accelerator, could be Enter, Ctrl+S, F1
		 * @param name the name displayed in menus
		 * @param shortDescription optional tool tip visible on hint above button
		 */
		Type(int mnemonic, int mnemonicIndex, KeyStroke accelerator,
				String name, String shortDescription) {
			// Only name and shortDescription are final; the other three fields can be reassigned
			// at run time to customise actions built afterwards.
			this.mnemonic = mnemonic;
			this.mnemonicIndex = mnemonicIndex;
			this.accelerator = accelerator;
			this.name = name;
			this.shortDescription = shortDescription;
		}
	}
}
