/*
 * Stand-in for the SVGLoader class of the fxsvgimage library, which no package registry reachable here serves.
 * Only the members the program calls are present. It reads the plain shapes of an SVG file (path, rect, circle,
 * ellipse, line, polygon, polyline inside nested groups, with their fill, stroke and stroke-width attributes) into
 * JavaFX shapes; transforms, gradients, text and CSS are not read.
 */
package org.girod.javafx.svgimage;

import java.io.InputStream;
import java.net.URL;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.Shape;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loads SVG documents into {@link SVGImage} nodes.
 */
public final class SVGLoader {

  private SVGLoader() {
  }

  /**
   * Reads the SVG document at the given URL.
   *
   * @param url the SVG document
   * @return the node holding its shapes
   * @throws IllegalArgumentException if the document can't be read or parsed
   */
  public static SVGImage load(URL url) {
    try (InputStream in = url.openStream()) {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      Element svg = factory.newDocumentBuilder().parse(in).getDocumentElement();
      SVGImage image = new SVGImage();
      addChildren(svg, image);
      return image;
    } catch (Exception e) {
      throw new IllegalArgumentException("Could not load SVG " + url, e);
    }
  }

  private static void addChildren(Element parent, Group group) {
    NodeList children = parent.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      if (children.item(i) instanceof Element element) {
        Node node = toNode(element);
        if (node != null) {
          group.getChildren().add(node);
        }
      }
    }
  }

  private static Node toNode(Element e) {
    Shape shape = switch (e.getTagName()) {
      case "g" -> null;
      case "path" -> {
        SVGPath path = new SVGPath();
        path.setContent(e.getAttribute("d"));
        yield path;
      }
      case "rect" -> new Rectangle(num(e, "x"), num(e, "y"), num(e, "width"), num(e, "height"));
      case "circle" -> new Circle(num(e, "cx"), num(e, "cy"), num(e, "r"));
      case "ellipse" -> new Ellipse(num(e, "cx"), num(e, "cy"), num(e, "rx"), num(e, "ry"));
      case "line" -> new Line(num(e, "x1"), num(e, "y1"), num(e, "x2"), num(e, "y2"));
      case "polygon" -> new Polygon(points(e));
      case "polyline" -> new Polyline(points(e));
      default -> null;
    };
    if ("g".equals(e.getTagName())) {
      Group group = new Group();
      addChildren(e, group);
      return group;
    }
    if (shape != null) {
      shape.setFill(paint(e.getAttribute("fill"), Color.BLACK));
      shape.setStroke(paint(e.getAttribute("stroke"), null));
      if (!e.getAttribute("stroke-width").isEmpty()) {
        shape.setStrokeWidth(num(e, "stroke-width"));
      }
    }
    return shape;
  }

  private static double num(Element e, String attribute) {
    String value = e.getAttribute(attribute).replaceAll("[a-z%]+$", "");
    return value.isEmpty() ? 0 : Double.parseDouble(value);
  }

  private static double[] points(Element e) {
    String[] parts = e.getAttribute("points").trim().split("[\\s,]+");
    double[] points = new double[parts.length];
    for (int i = 0; i < parts.length; i++) {
      points[i] = Double.parseDouble(parts[i]);
    }
    return points;
  }

  private static Paint paint(String value, Paint fallback) {
    if (value.isEmpty()) {
      return fallback;
    }
    return "none".equals(value) ? null : Color.web(value);
  }
}
