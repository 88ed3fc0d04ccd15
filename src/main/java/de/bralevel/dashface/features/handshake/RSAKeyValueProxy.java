/*
 * Maps an RSAKeyValue XML element with Simple XML. The required Modulus and Exponent children are
 * read as strings and returned unchanged by the getters.
 */
package de.bralevel.dashface.features.handshake;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "RSAKeyValue")
public class RSAKeyValueProxy {

    @Element(name = "Modulus")
    public String mModulus;

    @Element(name = "Exponent")
    public String mExponent;

    public String getModulus() {
        return mModulus;
    }

    public String getExponent() {
        return mExponent;
    }

}
