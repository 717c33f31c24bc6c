package com.zenvitix.gui;

import com.zenvitix.math.Vector;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An <code>Object3D</code> with two concentric circles at the two vertices,
 * with sides connecting the two circles.
 */
public class Cylinder extends Object3D {

	static final String ELEMENT_NAME = "cylinder";

	/**
	 * In case of a uniform cylinder, <code>RADII[0]</code> equals
	 * <code>RADII[1]</code>.
	 */
	final double[] RADII;
	private double length;

	public Cylinder(final int id, final double[][] vertices,
			final double[] radii, final Color... colours) {
		super(id, vertices, colours);
		if (vertices.length != 2) {
			throw new IllegalArgumentException(
					"Two vertices are required, not " + vertices.length + ".");
		}
		if (radii == null) {
			throw new IllegalArgumentException("radii can't be null.");
		}
		// NaN marks the length as not yet computed. getLength fills it on the first call and never
		// recomputes it, so it reflects VERTICES at that call.
		this.length = Double.NaN;
		this.RADII = new double[2];
		// Only the first and last entries are kept, so a single radius gives a uniform cylinder.
		// An empty array throws ArrayIndexOutOfBoundsException here.
		this.RADII[0] = radii[0];
		this.RADII[1] = radii[radii.length - 1];
		/*
		 * Get a vector perpendicular to the vertices, scaled to the maximum
		 * radius, and widen the bounds by the maximum radius in every
		 * direction.
		 */
		final Vector v0 = new Vector(VERTICES[0]);
		final Vector v1 = new Vector(VERTICES[1]);
		Vector cross;
		if (v0.norm() == 0 || v1.norm() == 0) {
			if (v0.norm() != 0) {
				cross = v0.cross(new Vector(new double[] { VERTICES[0][1],
						VERTICES[0][2], VERTICES[0][0], }));
			} else if (v1.norm() != 0) {
				cross = v1.cross(new Vector(new double[] { VERTICES[1][1],
						VERTICES[1][2], VERTICES[1][0], }));
			} else {
				return;
			}
		} else {
			cross = v0.cross(v1);
		}
		final double maxR = StrictMath.max(this.RADII[0], this.RADII[1]);
		cross.mul(maxR / cross.norm()).abs().toArray();
		// Widening every axis by the larger radius encloses both end discs whatever the axis
		// direction.
		for (int i = 0; i < 3; i++) {
			BOUNDS[0][i] -= maxR;
			BOUNDS[1][i] += maxR;
		}
	}

	public Cylinder(final Element element) {
		this(getID(element), getVertices(element), getRadii(element),
				getColours(element));
	}

	public Cylinder(final Node node) {
		this((Element) node);
	}

	/**
	 * The area of the side.
	 */
	@Override
	public double getArea() {
		// This is the lateral area of a frustum, π(r1 + r2) times the slant height. For r1 = 3, r2
		// = 0 and length 4 the slant is 5, giving 15π.
		return Math.PI * (RADII[0] + RADII[1])
				* StrictMath.hypot(RADII[0] - RADII[1], getLength());
	}

	@Override
	String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	List<Face> getFaces(final float[][] rotate, final float[] scale,
			final float[] translate) {
		final List<Face> out = new ArrayList<>(2);

		final float[][] vertices = transform(rotate, scale, translate);
		final float[] v = { vertices[1][0] - vertices[0][0],
				vertices[1][1] - vertices[0][1],
				vertices[1][2] - vertices[0][2] };
		// h is the axis length projected onto the x-z drawing plane. cosTheta and sinTheta turn
		// the path, which is built with its axis running down -y, onto that projection. Screen y
		// is the negated z, so the translation uses -vertices[0][2].
		final float h = (float) StrictMath.hypot(v[0], v[2]);
		final float cosTheta = v[2] / h;
		final float sinTheta = v[0] / h;
		/* h is 0 when the axis points straight along y, then no rotation is applied. */
		final AffineTransform at = h == 0.0f ? new AffineTransform(1.0f, 0.0f,
				0.0f, 1.0f, vertices[0][0], -vertices[0][2])
				: new AffineTransform(cosTheta, sinTheta, -sinTheta, cosTheta,
						vertices[0][0], -vertices[0][2]);

		/*
		 * For each end: the horizontal semi-axis and the foreshortened
		 * vertical semi-axis of its ellipse.
		 */
		final double[][] r = new double[][] {
				{ RADII[0] * scale[1], RADII[0] * v[1] / getLength() },
				{ RADII[1] * scale[1], RADII[1] * v[1] / getLength() } };

		// front of tube
		Path2D path = new Path2D.Double();
		// The front face is half of the first end's ellipse on the positive-y side, then a
		// straight side down to the second end at -h, then the matching half of that end, closed.
		// Each quarter arc is a cubic Bézier with control points at KAPPA times the semi-axes.
		path.moveTo(r[0][0], 0);
		// q1 of upper tube end from 0 rad (3 o'clock) to (0.5 * PI rad)
		path.curveTo(r[0][0], r[0][1] * KAPPA, r[0][0] * KAPPA, r[0][1], 0,
				r[0][1]);
		// q2 of upper tube end from 0.5 * PI rad (12 o'clock) to PI rad
		path.curveTo(-r[0][0] * KAPPA, r[0][1], -r[0][0], r[0][1] * KAPPA,
				-r[0][0], 0);
		path.lineTo(-r[1][0], -h);
		// q3 of lower tube end from PI rad (9 o'clock) to 1.5 * PI rad
		path.curveTo(-r[1][0], r[1][1] * KAPPA - h, -r[1][0] * KAPPA, r[1][1]
				- h, 0, r[1][1] - h);
		// q4 of lower tube end from 1.5 * PI rad (6 o'clock) to 2 * PI rad
		path.curveTo(r[1][0] * KAPPA, r[1][1] - h, r[1][0], r[1][1] * KAPPA
				- h, r[1][0], -h);
		path.closePath();
		path.transform(at);

		// One colour gives a flat fill. Two or more give a cyclic gradient across the tube width
		// from COLOURS[0] and COLOURS[1].
		Paint paint = COLOURS[0];
		if (COLOURS.length > 1) {
			paint = new GradientPaint((float) (-r[0][0] * cosTheta),
					(float) (-r[0][0] * sinTheta), COLOURS[1],
					(float) (r[1][0] / 2 * cosTheta),
					(float) (r[1][0] / 2 * sinTheta), COLOURS[0].darker(), true);
		}
		// Both faces get the same depth key, the negated mean y of the two transformed ends.
		out.add(new Face(ID, -(vertices[0][1] + vertices[1][1]) / 2, path,
				paint, faceFlags));

		// back of tube
		path = new Path2D.Double();
		// The back face mirrors the front with negated vertical semi-axes, tracing the other half
		// of each end ellipse.
		path.moveTo(r[0][0], 0);
		// q1 of upper tube end from 0 rad (3 o'clock) to 1.5 * PI rad
		path.curveTo(r[0][0], -r[0][1] * KAPPA, r[0][0] * KAPPA, -r[0][1], 0,
				-r[0][1]);
		// q2 of upper tube end from 1.5 * PI rad (6 o'clock) to PI rad
		path.curveTo(-r[0][0] * KAPPA, -r[0][1], -r[0][0], -r[0][1] * KAPPA,
				-r[0][0], 0);
		path.lineTo(-r[1][0], -h);
		// q3 of lower tube end from PI rad (9 o'clock) to 1.5 * PI rad
		path.curveTo(-r[1][0], -r[1][1] * KAPPA - h, -r[1][0] * KAPPA, -r[1][1]
				- h, 0, -r[1][1] - h);
		// q4 of lower tube end from 1.5 * PI rad (6 o'clock) to 2 * PI rad
		path.curveTo(r[1][0] * KAPPA, -r[1][1] - h, r[1][0], -r[1][1] * KAPPA
				- h, r[1][0], -h);
		path.closePath();
		path.transform(at);
		if (COLOURS.length > 1) {
			paint = new GradientPaint((float) (-r[0][0] / 2 * cosTheta),
					(float) (-r[0][0] / 2 * sinTheta), COLOURS[0],
					(float) (r[1][0] * cosTheta), (float) (r[1][0] * sinTheta),
					COLOURS[1], true);
		}
		out.add(new Face(ID, -(vertices[0][1] + vertices[1][1]) / 2, path,
				paint, faceFlags));

		return out;
	}

	/**
	 * The distance between the two vertices.
	 */
	@Override
	public double getLength() {
		if (Double.isNaN(length)) {
			final double[] v = new double[] {
					VERTICES[1][0] - VERTICES[0][0],
					VERTICES[1][1] - VERTICES[0][1],
					VERTICES[1][2] - VERTICES[0][2] };
			// Nesting hypot avoids intermediate overflow. Offsets (3, 4, 12) give 13.
			length = StrictMath.hypot(StrictMath.hypot(v[0], v[1]), v[2]);
		}
		return length;
	}

	static double[] getRadii(final Element element) {
		final NodeList nodes = element
				.getElementsByTagNameNS("http://www.graphics.example/ns/2009/EngLib", "radii");
		// With no radii element an empty array is returned, which the constructor rejects by
		// throwing.
		if (nodes.getLength() == 0) {
			return new double[0];
		}
		// Radii are one per line. An empty element or a blank line makes parseDouble throw
		// NumberFormatException.
		final String[] radii = ((Element) nodes.item(0)).getTextContent().trim()
				.split("\n");
		final double[] out = new double[radii.length];
		for (int i = 0; i < radii.length; i++) {
			out[i] = Double.parseDouble(radii[i].trim());
		}
		return out;
	}

	/**
	 * The volume is obtained with the formula:
	 * <div>V = &#960; &#183; h &#183; (<i>r</i><sub>1</sub><sup>2</sup> +
	 * <i>r</i><sub>1</sub> &#183; <i>r</i><sub>2</sub> +
	 * <i>r</i><sub>2</sub><sup>2</sup>) &#183; 1/3</div>
	 */
	@Override
	public double getVolume() {
		// With equal radii this reduces to πr²L, so r = 1 and length 3 give 3π.
		return Math.PI / 3 * (RADII[0] * RADII[0] + RADII[0] * RADII[1] + RADII[1]
				* RADII[1]) * getLength();
	}

	@Override
	public Element makeElement(final Document doc) {
		final Element out = doc.createElementNS("http://www.graphics.example/ns/2009/EngLib", getElementName());
		final Element colours = doc.createElementNS("http://www.vendor.example/ns/2009/GuiLib", "colours");
		final Element radii = doc.createElementNS("http://www.graphics.example/ns/2009/EngLib", "radii");
		final Element vertices = doc.createElementNS("http://www.vendor.example/ns/2009/GuiLib", "vertices");
		out.setAttributeNS(null, "id", String.valueOf(ID));
		// Registering id as an ID attribute lets Document.getElementById find this element.
		out.setIdAttributeNS(null, "id", true);
		final StringBuilder builder = new StringBuilder();
		for (final Color colour : COLOURS) {
			if (colour != null) {
				// getRGB includes alpha, so opaque red is written FFFF0000. A null colour still
				// writes its newline, which keeps later colours at their positions.
				builder.append(String.format("%X", colour.getRGB()));
			}
			builder.append('\n');
		}
		colours.setTextContent(builder.toString());
		out.appendChild(colours);

		builder.delete(0, builder.length());
		// This uses the same one-per-line layout that getRadii reads back.
		for (final double radius : RADII) {
			builder.append(radius).append('\n');
		}
		radii.setTextContent(builder.toString());
		out.appendChild(radii);

		builder.delete(0, builder.length());
		for (final double[] vertex : VERTICES) {
			for (final double v : vertex) {
				builder.append(' ').append(v);
			}
			builder.append('\n');
		}
		vertices.setTextContent(builder.toString());
		out.appendChild(vertices);
		return out;
	}
}
