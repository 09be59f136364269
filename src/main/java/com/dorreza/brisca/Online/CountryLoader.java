/*
 * Reads a country list from an XML raw resource. loadCountries opens the resource and hands the
 * stream to a new CountryParser. The parser builds a DOM, walks each "country" element and turns
 * its name and code attributes into Country objects. findCountryName searches such a list for a
 * code, ignoring case. On a read or parse failure the stack trace is printed, and the list
 * collected so far, possibly empty, is still returned.
 */
package com.dorreza.brisca.Online;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CountryLoader {

    /**
     * Each call uses a fresh parser, so lists from separate calls never share entries.
     * Try-with-resources closes the stream after parse returns. parse catches its own errors, so
     * the catch here only sees an IOException raised while closing.
     */
    public List<Country> loadCountries(Context context, int rawResId) {
        CountryParser parser = new CountryParser();
        try (InputStream in = context.getResources().openRawResource(rawResId)) {
            parser.parse(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return parser.getCountries();
    }

    /**
     * Finds country name in list of countries using the country code;
     * returns an empty string if none matches
     */
    public static String findCountryName(List<Country> countries, String countryCode) {
        String name = "";
        // The first entry whose code matches wins, e.g. "es" finds an entry coded "ES". A null
        // countryCode matches nothing, because equalsIgnoreCase(null) is false.
        for (int i=0; i<countries.size(); i++) {
            if (countries.get(i).code.equalsIgnoreCase(countryCode)) {
                name = countries.get(i).name;
                break;
            }
        }
        return name;
    }

    /**
     * A class to parse country data from an XML file.
     */
    private class CountryParser {
        /**
         * Recreated on every parse call rather than reused.
         */
        private DocumentBuilderFactory factory;

        private DocumentBuilder builder;
        /**
         * Grows with every parse call on the same parser; getCountries returns this same list
         * object.
         */
        private final List<Country> countries = new ArrayList<Country>();
        /**
         * Keyed by name, so a repeated name keeps only its last code, while the countries list
         * keeps every entry.
         */
        private final HashMap<String, String> codes = new HashMap<String, String>();

        /**
         * Returns null when the attribute is absent, so a Country may hold a null name or code.
         */
        private String getAttribute(NamedNodeMap node, String key) {
            Node attribute = node.getNamedItem(key);
            return (attribute != null) ? attribute.getNodeValue() : null;
        }

        public void parse(InputStream in) {
            try {
                factory = DocumentBuilderFactory.newInstance();
                builder = factory.newDocumentBuilder();
                builder.isValidating();

                // A null system id means the parser has no base location for resolving relative
                // references.
                Document document = builder.parse(in, null);
                document.getDocumentElement().normalize();
                // Matches "country" elements at any depth, in document order. The resulting list
                // order is the order later used for spinner positions.
                NodeList nodeList = document.getElementsByTagName("country");
                int total = nodeList.getLength();
                for (int i = 0; i < total; ++i) {
                    Node node = nodeList.item(i);
                    NamedNodeMap attributes = node.getAttributes();
                    // retrieve attribute values
                    String name = getAttribute(attributes, "name");
                    String code = getAttribute(attributes, "code");
                    // create country object and add to list
                    Country country = new Country(name, code);
                    countries.add(country);
                    codes.put(name, code);
                }
            }
            catch (SAXException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (ParserConfigurationException e) {
                e.printStackTrace();
            }
        }

        public List<Country> getCountries() {
            return countries;
        }
    }

    /**
     * Plain holder. The constructor is package-private, so only code in this package creates
     * instances.
     */
    public static class Country {
        public String name;
        public String code;

        Country(String n, String c) {
            name = n;
            code = c;
        }
    }
}
