/*
 * Collects drawing objects as lists of DXF group-code and value lines and writes them as a text
 * DXF file. add sends each Object3D to a static entity builder chosen by type, appends the result
 * to ENTITIES and widens BOUNDS. add(Layer) also records the layer for the TABLES section. store
 * then assembles the preamble, HEADER, TABLES, BLOCKS and ENTITIES in that order and ends with
 * EOF, so every object must be added before store runs.
 */
package com.zenvitix.gui;

import com.zenvitix.math.Matrix;
import com.zenvitix.math.Vector;

import java.awt.Color;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Fill it with objects, then store it to some file!
 */
public class DXF {
  
  
  /**
   * 2/128 is 1/64 ≈ 0.0156; extrusion directions whose x and y parts are both below this are
   * treated as close to the world z axis.
   */
  private static final double AAA_THRESHOLD = 2d/128;
  /**
   * Every DXF item is written as two lines, a group code and then its value.
   */
  private static final String ENTITY_TYPE = "0", LAYER_NAME = "8", THICKNESS = "39", RADIUS = "40";
  private static final String[] CENTER_POINT = {"10", "20", "30"}, EXTRUSION_DIRECTION = {"210", "220", "230"}, ANGLE = {"50", "51"};
  private static final Vector[] WCS = {new Vector(1,0,0), new Vector(0,1,0), new Vector(0,0,1)};
  
  /**
   * Row 0 is the low corner and row 1 the high corner; both start at zero and updateBounds merges
   * them with each new object's vertices, so the extents written always include the origin.
   */
  private final double[][] BOUNDS = new double[2][3];
  private final String FLOAT_FORMAT;
  /**
   * ENTITIES accumulates the lines of every added object in the order they were added.
   */
  private final List<String> TABLES = new ArrayList<>(), BLOCKS = new ArrayList<>(), ENTITIES = new ArrayList<>();
  private final List<Color> COLOURS;
  private final List<Layer> LAYERS;
  private INSUNITS insUnits;
  
  /**
   * store writes the ordinal of this enum as $INSUNITS, so the constant order is the output code:
   * unitless is 0, inches 1, millimeters 4.
   */
  public static enum INSUNITS {
    unitless, inches, feet, miles, millimeters, centimeters, meters, kilometers, microinches, mils, yards, Angstroms, nanometers, microns, decimeters, decameters, hectomatyers, gigameters, astronomical_units, light_years, parsecs;
    @Override
    public String toString() {
      // For example, astronomical_units prints as "astronomical units".
      return name().replace('_', ' ');
    }
  }
  
  public DXF() {
    // "%g" gives six significant digits, so 12.5 is written as "12.5000".
    this("%g", INSUNITS.millimeters);
  }
  
  public DXF(String numberFormat, INSUNITS units) {
    FLOAT_FORMAT = numberFormat;
    COLOURS = new ArrayList<>();
    LAYERS = new ArrayList<>();
    insUnits = units;
  }
  
  /**
   * Each object goes in under layer.getID() first, and the layer record is kept afterwards for the
   * TABLES section.
   */
  public void add(Layer layer) {
    for(Object3D object3D : layer.OBJECTS) {
      add(object3D, layer.getID());
    }
    LAYERS.add(layer);
  }
  
  public void add(Object3D object, String layer) {
    List<String> entity = Collections.EMPTY_LIST;
    // Slashes become " or ", the same change getTablesSection makes, so "A/B" matches in entities
    // and in the layer table.
    layer = layer.replace("/", " or ");
    // The checks run in order and the first match wins; Cylinder subclasses also take the circle
    // branch.
    if(object instanceof Arc) {
      entity = getArc((Arc)object, FLOAT_FORMAT, layer);
    } else if(object instanceof Circle || object instanceof Cylinder) {
      entity = getCircle(object, FLOAT_FORMAT, layer);
    } else if(object instanceof Line) {
      entity = getPolyline((Line)object, FLOAT_FORMAT, layer);
    } else if(object instanceof Patch) {
      entity = get3DFaces((Patch)object, FLOAT_FORMAT, layer);
    } else if(object instanceof Scatter) {
      entity = getPoints((Scatter)object, FLOAT_FORMAT, layer);
    } else {
      // The exception is thrown before anything is appended, so ENTITIES and BOUNDS stay
      // unchanged.
      throw new IllegalArgumentException("Unsupported Object3D type: " + object);
    }
    
    ENTITIES.addAll(entity);
    updateBounds(object.BOUNDS);
  }
  
  /**
   * The centre and extrusion come from VERTICES[0] and VERTICES[1] through transformToOCS; the end
   * angle is start plus sweep, so ANGLES {30, 90} writes 30 under code 50 and 120 under code 51.
   */
  static List<String> getArc(Arc arc, String numberFormat, String layer) {
    List<String> out = new ArrayList<>();
    
    out.add(ENTITY_TYPE);
    out.add("ARC");
    out.add(LAYER_NAME);
    out.add(getString(layer));
    
    //VERTICES in OCS!!!
    double[][] OCS = transformToOCS(arc.VERTICES);
    
    for(int i = 0; i < 3; i++) {
      out.add(CENTER_POINT[i]);
      out.add(String.format(Locale.ROOT, numberFormat, OCS[0][i]));
    }
    
    out.add(RADIUS);
    out.add(String.format(Locale.ROOT, numberFormat, arc.RADIUS));
    
    out.add(ANGLE[0]);
    out.add(String.format(Locale.ROOT, numberFormat, arc.ANGLES[0]));
    
    out.add(ANGLE[1]);
    out.add(String.format(Locale.ROOT, numberFormat, (arc.ANGLES[0]+arc.ANGLES[1])));
    
    for(int i = 0; i < 3; i++) {
      out.add(EXTRUSION_DIRECTION[i]);
      out.add(String.format(Locale.ROOT, numberFormat, OCS[1][i]));
    }
    
    return out;
  }
  
  /**
   * Returns no lines when there are no blocks, so store leaves the section out entirely.
   */
  private List<String> getBlocksSection() {
    List<String> out = new ArrayList<>();
    
    if(BLOCKS.isEmpty()) {
      return out;
    }
    
    out.add("0");
    out.add("SECTION");
    out.add("2");
    out.add("BLOCKS");
    
    out.addAll(BLOCKS);
    
    out.add("0");
    out.add("ENDSEC");
    
    return out;
  }
  
  /**
   * A Cylinder becomes an extruded circle with thickness getLength() and its first radius; a
   * Circle uses getRadius() and has no thickness.
   */
  static List<String> getCircle(Object3D object3D, String numberFormat, String layer) {
    List<String> out = new ArrayList<>();
    
    out.add(ENTITY_TYPE);
    out.add("CIRCLE");
    out.add(LAYER_NAME);
    out.add(getString(layer));
    double radius;
    
    if(object3D instanceof Cylinder) {
      out.add(THICKNESS);
      out.add(String.format(Locale.ROOT, numberFormat, object3D.getLength()));
      radius = ((Cylinder)object3D).RADII[0];
    } else if(object3D instanceof Circle) {
      radius = ((Circle)object3D).getRadius();
    } else {
      throw new IllegalArgumentException("Unsupported Object3D: " + object3D);
    }
    
    //VERTICES in OCS!!!
    double[][] OCS = transformToOCS(object3D.VERTICES);
    
    for(int i = 0; i < 3; i++) {
      out.add(CENTER_POINT[i]);
      out.add(String.format(Locale.ROOT, numberFormat, OCS[0][i]));
    }
    
    out.add(RADIUS);
    out.add(String.format(Locale.ROOT, numberFormat, radius));
    
    for(int i = 0; i < 3; i++) {
      out.add(EXTRUSION_DIRECTION[i]);
      out.add(String.format(Locale.ROOT, numberFormat, OCS[1][i]));
    }
    
    return out;
  }
  
  private List<String> getEntitiesSection() {
    List<String> out = new ArrayList<>();
    
    if(ENTITIES.isEmpty()) {
      return out;
    }
    
    out.add("0");
    out.add("SECTION");
    out.add("2");
    out.add("ENTITIES");
    
    out.addAll(ENTITIES);
    
    out.add("0");
    out.add("ENDSEC");
    
    return out;
  }
  
  /**
   * Only faces with 3 or 4 corners become 3DFACE entities; any other face is reported on stderr
   * and skipped.
   */
  static List<String> get3DFaces(Patch patch, String numberFormat, String layer) {
    List<String> out = new ArrayList<>();
    
    for(int i = 0; i < patch.FACES.length; i++) {
      int[] face = patch.FACES[i];
      switch(face.length) {
        case 3:
        case 4:
          out.add("0");
          out.add("3DFACE");
          out.add("8");
          out.add(getString(layer));
          
          if(i < patch.COLOURS.length) {
          }
          
          // Triangles repeat their last vertex as the fourth corner
          for(int k = 0; k < 4; k++) {
            // The group code is 10+10j+k, so corner k=2 gets 12, 22 and 32; a triangle {5,6,7}
            // reads vertices 5, 6, 7 and 7.
            double[] vertex = patch.VERTICES[face[StrictMath.min(face.length-1, k)]];
            for(int j = 0; j < 3; j++) {
              out.add(String.format("%d", 10*j+10+k));
              out.add(String.format(Locale.ROOT, numberFormat,vertex[j]));
            }
          }
          break;
        default:
          System.err.println("Unsupported number of faces: "+ face.length);
      }
    }
    
    return out;
  }
  
  /**
   * Writes $EXTMAX before $EXTMIN, each with codes 10, 20 and 30, followed by the units, fill mode
   * and drawing version.
   */
  private List<String> getHeaderSection() {
    List<String> out = new ArrayList<>();
    
    out.add("0");
    out.add("SECTION");
    
    out.add("2");
    out.add("HEADER");
    
    out.add("9");
    out.add("$EXTMAX");
    for(int i = 0; i < BOUNDS[1].length; i++) {
      out.add(String.format("%d", 10*(i+1)));
      out.add(String.format(Locale.ROOT, FLOAT_FORMAT, BOUNDS[1][i]));
    }
    
    out.add("9");
    out.add("$EXTMIN");
    for(int i = 0; i < BOUNDS[0].length; i++) {
      out.add(String.format("%d", 10*(i+1)));
      out.add(String.format(Locale.ROOT, FLOAT_FORMAT, BOUNDS[0][i]));
    }
    
    out.add("9");
    out.add("$INSUNITS");
    out.add("70");
    out.add(String.valueOf(insUnits.ordinal()));
    
    out.add("9");
    out.add("$FILLMODE");
    out.add("70");
    out.add("1");
    
    out.add("9");
    out.add("$ACADVER");
    out.add("1");
    out.add("AC1009");
    
    out.add("0");
    out.add("ENDSEC");
    
    return out;
  }
  
  @Deprecated
  static List<String> getLines(Line line, String numberFormat, String layer) {
    List<String> out = new ArrayList<>();
    
    for(int i = 1; i < line.VERTICES.length; i++) {
      out.add("0");
      out.add("LINE");
      out.add("8");
      out.add(getString(layer));
      for(int k = 0; k < 2; k++) {
        for(int j = 0; j < 3; j++) {
          out.add(String.format("%d", 10*j+10+k));
          out.add(String.format(Locale.ROOT, numberFormat, line.VERTICES[i+k-1][j]));
        }
      }
    }
    
    return out;
  }
  
  /**
   * Writes one POINT per vertex; the truncated layer name is computed once and reused.
   */
  static List<String> getPoints(Scatter scatter, String numberFormat, String layer) {
    List<String> out = new ArrayList<>();
    String layerName = getString(layer);
    
    for(double[] vertex : scatter.VERTICES) {
      out.add("0");
      out.add("POINT");
      out.add("8");
      out.add(layerName);
      for(int i = 0; i < 3; i++) {
        out.add(CENTER_POINT[i]);
        out.add(String.format(Locale.ROOT, numberFormat, vertex[i]));
      }
    }
    
    return out;
  }
  
  /**
   * Code 70 is set to 8 and code 66 to 1, announcing that VERTEX entities follow; they are closed
   * by SEQEND, and the polyline's own base point is fixed at zero.
   */
  static List<String> getPolyline(Line line, String numberFormat, String layer) {
    List<String> out = new ArrayList<>();
    
    out.add("0");
    out.add("POLYLINE");
    out.add("8");
    out.add(getString(layer));
    out.add("70");
    out.add("8");
    out.add("66");
    out.add("1");
    out.add("10");
    out.add("0.0");
    out.add("20");
    out.add("0.0");
    out.add("30");
    out.add("0.0");
    
    for(double[] vertex : line.VERTICES) {
      out.add("0");
      out.add("VERTEX");
      out.add(LAYER_NAME);
      out.add(getString(layer));
      // The loop follows vertex.length, so a 2D vertex writes only codes 10 and 20.
      for(int j = 0; j < vertex.length; j++) {
        out.add(String.valueOf(10*(j + 1)));
        out.add(String.format(Locale.ROOT, numberFormat, vertex[j]));
      }
    }
    
    out.add("0");
    out.add("SEQEND");
    
    return out;
  }
  
  private List<String> getPreamble() {
    List<String> out = new ArrayList<>();
    // Code 999 lines are DXF comments.
    out.add("999");
    out.add("DXF created by " + getClass().getName());
    out.add("999");
    out.add("Sample Works BV (www.sampleworks.example)");
    return out;
  }
  
  static String getString(Color colour) {
    // The mask drops alpha and keeps 24-bit RGB as an unsigned decimal, so opaque red (255,0,0)
    // gives "16711680".
    return Integer.toUnsignedString(colour.getRGB() & 0x00ffffff, 10);
  }
  
  static String getString(String string) {
    // Names are cut to at most 255 characters; a 300-character name keeps its first 255.
    return string.substring(0, StrictMath.min(255, string.length()));
  }
  
  private List<String> getTablesSection() {
    List<String> out = new ArrayList<>();
    
    if(LAYERS.isEmpty()) {
      return out;
    }
    
    out.add("0");
    out.add("SECTION");
    out.add("2");
    out.add("TABLES");
    
    out.add("0");
    out.add("TABLE");
    out.add("2");
    out.add("LAYER");
    
    // Writes one LAYER record per added Layer, with code 290 set to 1 when it is visible and 0
    // when not.
    for(Layer layer : LAYERS) {
      out.add("0");
      out.add("LAYER");
      out.add("100");
      out.add("AcDbLayerTableRecord");
      out.add("2");
      out.add(getString(layer.getID().replace("/", " or ")));
      out.add("290");
      out.add(layer.isVisible() ? "1" : "0");
    }
    
    out.add("0");
    out.add("ENDTAB");
    
    out.add("0");
    out.add("ENDSEC");
    
    return out;
  }
  
  /**
   * Sections are rebuilt on every call, so store can run again after more adds; Files.write with
   * no options creates or truncates the file and writes one item per line in UTF-8.
   */
  public void store(Path path) throws IOException {
    
    List<String> lines = getPreamble();
    lines.addAll(getHeaderSection());
    lines.addAll(getTablesSection());
    lines.addAll(getBlocksSection());
    lines.addAll(getEntitiesSection());
    
    lines.add("0");
    lines.add("EOF");
    
    Files.write(path, lines, StandardCharsets.UTF_8);
  }
  
  /**
   * Returns {first vertex in OCS, unit extrusion N}; N points from vertex 0 to vertex 1, and the
   * OCS x axis comes from the world y or z axis crossed with N.
   */
  private static double[][] transformToOCS(double[][] vertices) {
    // Arbitrary axis algorithm: derive the object coordinate system from the extrusion direction
    Vector[] v = {new Vector(vertices[0]), new Vector(vertices[1])};
    
    Vector[] OCS = {null, null, v[1].sub(v[0]).unit()};
    
    double[] N = OCS[2].toArray();
    
    // For N = (0,0,1) this branch gives Ax = (0,1,0)×(0,0,1) = (1,0,0), and Ay = N×Ax = (0,1,0),
    // so the OCS equals the world frame.
    if(StrictMath.abs(N[0]) < AAA_THRESHOLD && StrictMath.abs(N[1]) < AAA_THRESHOLD) {
      OCS[0] = WCS[1].cross(OCS[2]).unit();
    } else {
      OCS[0] = WCS[2].cross(OCS[2]).unit();
    }
    
    OCS[1] = OCS[2].cross(OCS[0]).unit();
    
    // The rows of R are the OCS axes, so R·v[0] expresses the first vertex in OCS coordinates.
    Matrix R = new Matrix(new double[][] {OCS[0].toArray(), OCS[1].toArray(), OCS[2].toArray()});
    
    return new double[][] {R.dot(v[0]).toArray(), N};
  }
  
  /**
   * Passes the old two bound rows plus the new vertices to Object3D.getBounds and stores its first
   * two rows back.
   */
  private void updateBounds(double[][] vertices) {
    double[][] all = new double[2 + vertices.length][3];
    System.arraycopy(BOUNDS, 0, all, 0, 2);
    System.arraycopy(vertices, 0, all, 2, vertices.length);
    double[][] bounds = Object3D.getBounds(all);
    BOUNDS[0] = bounds[0];
    BOUNDS[1] = bounds[1];
  }
}
