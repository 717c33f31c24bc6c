/*
 * Stores two layers, with one entity of each kind, in a DXF file and checks the text lines: entity
 * counts, layer names and the extents in the header. In this format each value sits on its own
 * line after its group code. The test therefore counts whole lines and reads the pairs that follow
 * a header name.
 */
package com.zenvitix.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DXF export of 3D layers.
 */
class DXFLayersTest {

    @Test
    void storeListsEntitiesOfLayers(@TempDir Path dir) throws Exception {
        // The slash in this layer name is not kept; the file uses "pipes or ducts" instead.
        Layer pipes = new Layer("pipes/ducts",
                new Line(1, new double[][]{{0, 0, 0}, {1, 2, 3}, {4, 5, 6}}, Color.BLUE),
                new Cylinder(2, new double[][]{{0, 0, 0}, {0, 0, 10}}, new double[]{2, 2}, Color.GRAY));
        Layer surface = new Layer("surface",
                new Patch(3, new double[][]{{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {0, 1, 0}}, new int[][]{{0, 1, 2, 3}, {0, 1, 2}}, Color.GREEN),
                new Scatter(4, new double[][]{{7, 8, 9}, {-1, -2, -3}}, Color.RED));
        DXF dxf = new DXF();
        dxf.add(pipes);
        dxf.add(surface);
        Path file = dir.resolve("plant.dxf");
        dxf.store(file);

        List<String> lines = Files.readAllLines(file);
        assertEquals(List.of("0", "EOF"), lines.subList(lines.size() - 2, lines.size()));
        // entity type lines follow group code 0
        assertEquals(1, Collections.frequency(lines, "POLYLINE"));
        // The three-point Line becomes one POLYLINE with three VERTEX entries, the Cylinder
        // becomes one CIRCLE, the Patch's two faces become two 3DFACEs and the two Scatter points
        // become two POINTs.
        assertEquals(3, Collections.frequency(lines, "VERTEX"));
        assertEquals(1, Collections.frequency(lines, "CIRCLE"));
        assertEquals(2, Collections.frequency(lines, "3DFACE"));
        assertEquals(2, Collections.frequency(lines, "POINT"));
        // entities name their layer, the tables list the layers under the same names
        assertEquals(5 + 1, Collections.frequency(lines, "pipes or ducts"));
        // Four surface entities (two 3DFACE and two POINT) name the layer, plus one table entry.
        assertEquals(4 + 1, Collections.frequency(lines, "surface"));
        assertFalse(lines.contains("pipes/ducts"));
        // the extents hold every entity, the cylinder widened by its radius
        int max = lines.indexOf("$EXTMAX");
        // Group codes 10, 20 and 30 hold x, y and z; the maximum z of 12 is the cylinder top at 10
        // plus radius 2, while the maximum x and y come from the scatter point 7, 8.
        assertEquals(List.of("10", "7.00000", "20", "8.00000", "30", "12.0000"), lines.subList(max + 1, max + 7));
        int min = lines.indexOf("$EXTMIN");
        // The minimum x and y are the cylinder axis at 0 less radius 2; the minimum z comes from
        // the scatter point at -3.
        assertEquals(List.of("10", "-2.00000", "20", "-2.00000", "30", "-3.00000"), lines.subList(min + 1, min + 7));
    }
}
