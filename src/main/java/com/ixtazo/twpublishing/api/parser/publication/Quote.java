/*
 * Holds one quote entry, with quotee, quote text, description and position fields behind
 * getter/setter pairs, plus extra named values; Content keeps a list of these.
 */
package com.ixtazo.twpublishing.api.parser.publication;

import java.util.HashMap;
import java.util.Map;

public class Quote {

    /**
     * Quotee and QuoteDescription are typed Object, so callers must check what they hold before
     * use.
     */
    private Object Quotee;
    /**
     * Field shares the class name; inside this class a bare Quote in an expression resolves to
     * this field, not the type.
     */
    private String Quote;
    private Object QuoteDescription;
    /**
     * Boxed and null until set, so unboxing it before setQuotePosition runs throws
     * NullPointerException.
     */
    private Integer QuotePosition;
    private final Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * 
     * @return
     *     The Quotee
     */
    public Object getQuotee() {
        return Quotee;
    }

    /**
     * 
     * @param Quotee
     *     The Quotee
     */
    public void setQuotee(Object Quotee) {
        this.Quotee = Quotee;
    }

    /**
     * 
     * @return
     *     The Quote
     */
    public String getQuote() {
        return Quote;
    }

    /**
     * 
     * @param Quote
     *     The Quote
     */
    public void setQuote(String Quote) {
        this.Quote = Quote;
    }

    /**
     * 
     * @return
     *     The QuoteDescription
     */
    public Object getQuoteDescription() {
        return QuoteDescription;
    }

    /**
     * 
     * @param QuoteDescription
     *     The QuoteDescription
     */
    public void setQuoteDescription(Object QuoteDescription) {
        this.QuoteDescription = QuoteDescription;
    }

    /**
     * 
     * @return
     *     The QuotePosition
     */
    public Integer getQuotePosition() {
        return QuotePosition;
    }

    /**
     * 
     * @param QuotePosition
     *     The QuotePosition
     */
    public void setQuotePosition(Integer QuotePosition) {
        this.QuotePosition = QuotePosition;
    }

    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public void setAdditionalProperties(String name, Object value) {
        // A repeated name overwrites its earlier value.
        this.additionalProperties.put(name, value);
    }

}
