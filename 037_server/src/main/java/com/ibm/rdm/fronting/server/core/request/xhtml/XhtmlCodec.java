/*
 * Names the XHTML elements and attributes used by the xhtml code; each constant carries its
 * lowercase tag or attribute text. Use getValue for markup and toString only for messages.
 */
package com.ibm.rdm.fronting.server.core.request.xhtml;

/**
 * XHTML element and attribute names.
 */
public class XhtmlCodec
{
  public enum Element
  {
    A("a"),
    BODY("body"),
    DIV("div"),
    IMG("img"),
    LI("li"),
    OL("ol"),
    P("p"),
    PRE("pre"),
    SPAN("span"),
    TABLE("table"),
    TD("td"),
    TR("tr"),
    UL("ul");

    private final String value;

    private Element(String value)
    {
      this.value = value;
    }

    public String toString()
    {
      // Prints the constant name, not the tag: BODY prints "XHTML element: BODY", while getValue
      // gives "body".
      return "XHTML element: " + name();
    }

    public String getValue()
    {
      return this.value;
    }
  }

  public enum Attribute
  {
    HREF("href"),
    SRC("src");

    private final String value;

    private Attribute(String value)
    {
      this.value = value;
    }

    public String toString()
    {
      return "XHTML attribute: " + name();
    }

    public String getValue()
    {
      return this.value;
    }
  }
}
