package com.ralranor.sweethome3d.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import com.ralranor.sweethome3d.model.CatalogDoorOrWindow;
import com.ralranor.sweethome3d.model.CatalogLight;
import com.ralranor.sweethome3d.model.CatalogPieceOfFurniture;
import com.ralranor.sweethome3d.model.Content;
import com.ralranor.sweethome3d.model.FurnitureCatalog;
import com.ralranor.sweethome3d.model.LightSource;
import com.ralranor.sweethome3d.model.Sash;
import com.ralranor.sweethome3d.tools.URLContent;

/**
 * The furniture catalog of the program, read from the resource DefaultFurnitureCatalog.tsv beside
 * this class. Each line holds, separated by tabs: id, name, category, width, depth, height and
 * elevation in cm. Doors and windows add their wall thickness and wall distance (fractions of the
 * depth), wall width and wall left (fractions of the width), whether the wall is cut out on both
 * sides, and their sashes: "xAxis,yAxis,width,startAngle,endAngle" with angles in degrees,
 * separated by ';', or "-" for none. Lights add instead their light sources: "x,y,z,color" with
 * x, y, z fractions of the width, depth and height and an RGB hexadecimal color, separated by ';',
 * then, if their beam doesn't go downwards, its direction "x,y,z" in the axes of the model (y up).
 * Icons and models are shared placeholders.
 */
public class DefaultFurnitureCatalog extends FurnitureCatalog {
  public DefaultFurnitureCatalog() {
    Content icon = new URLContent(DefaultFurnitureCatalog.class.getResource("placeholder.png"));
    Content model = new URLContent(DefaultFurnitureCatalog.class.getResource("placeholder.obj"));
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
        DefaultFurnitureCatalog.class.getResourceAsStream("DefaultFurnitureCatalog.tsv"),
        StandardCharsets.UTF_8))) {
      for (String line; (line = reader.readLine()) != null; ) {
        if (line.isEmpty() || line.startsWith("#")) {
          continue;
        }
        String [] field = line.split("\t");
        float width = Float.parseFloat(field [3]);
        float depth = Float.parseFloat(field [4]);
        float height = Float.parseFloat(field [5]);
        float elevation = Float.parseFloat(field [6]);
        if (field.length == 7) {
          add(new CatalogPieceOfFurniture(field [0], field [1], field [2], icon, null, model,
              width, depth, height, elevation, true, null, true, true, true));
        } else if (field.length <= 9) {
          String [] sourceFields = field [7].split(";");
          LightSource [] lightSources = new LightSource [sourceFields.length];
          for (int i = 0; i < lightSources.length; i++) {
            String [] value = sourceFields [i].split(",");
            lightSources [i] = new LightSource(Float.parseFloat(value [0]), Float.parseFloat(value [1]),
                Float.parseFloat(value [2]), Integer.parseInt(value [3], 16), null);
          }
          float [] beamDirection = null;
          if (field.length == 9) {
            String [] value = field [8].split(",");
            beamDirection = new float [] {Float.parseFloat(value [0]), Float.parseFloat(value [1]),
                Float.parseFloat(value [2])};
          }
          add(new CatalogLight(field [0], field [1], field [2], icon, null, model,
              width, depth, height, elevation, true, lightSources, beamDirection));
        } else {
          String [] sashFields = "-".equals(field [12]) ? new String [0] : field [12].split(";");
          Sash [] sashes = new Sash [sashFields.length];
          for (int i = 0; i < sashes.length; i++) {
            String [] value = sashFields [i].split(",");
            sashes [i] = new Sash(Float.parseFloat(value [0]), Float.parseFloat(value [1]),
                Float.parseFloat(value [2]), (float)Math.toRadians(Double.parseDouble(value [3])),
                (float)Math.toRadians(Double.parseDouble(value [4])));
          }
          add(new CatalogDoorOrWindow(field [0], field [1], field [2], icon, null, model,
              width, depth, height, elevation, false, Float.parseFloat(field [7]),
              Float.parseFloat(field [8]), Float.parseFloat(field [9]), Float.parseFloat(field [10]),
              sashes, Boolean.parseBoolean(field [11])));
        }
      }
    } catch (IOException | RuntimeException ex) {
      throw new IllegalStateException("Furniture catalog resource unreadable", ex);
    }
  }
}
