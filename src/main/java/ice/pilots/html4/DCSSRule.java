/*
 * Models one CSS rule of any supported kind in a single class, with the kind fixed by the type
 * passed to the constructor. setType clears every kind-specific field and then allocates a media
 * list for import rules, plus a rule list for media rules. Style rules get their selector and
 * declaration later through setStyleRule, and charset rules get theirs through setEncoding.
 * getCssText rebuilds the text from whichever fields the type uses. invalidate reports a change to
 * the owning style sheet, walking up parentRule links when a rule has no sheet of its own.
 */
package ice.pilots.html4;

import org.w3c.dom.css.CSSCharsetRule;
import org.w3c.dom.css.CSSFontFaceRule;
import org.w3c.dom.css.CSSImportRule;
import org.w3c.dom.css.CSSMediaRule;
import org.w3c.dom.css.CSSPageRule;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSStyleRule;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.stylesheets.MediaList;

public class DCSSRule implements CSSRule, CSSStyleRule, CSSCharsetRule, CSSImportRule, CSSMediaRule, CSSFontFaceRule, CSSPageRule
{
    DCSSRule next;
    /**
     * Decides which of the fields below are meaningful; the rest stay null.
     */
    private short type;
    DStyleSheet styleSheet;
    DCSSRule parentRule;

    // style rule
    Selector selector;
    DStyleDeclaration style;

    // charset rule
    String encoding;

    // import & media rules
    DMediaList media;

    // import rule
    String href;
    DStyleSheet importedSheet;

    // media rule
    DRuleList cssRules;

    /**
     * styleSheet and parentRule may each be null; invalidate checks both.
     */
    DCSSRule(short type, DStyleSheet styleSheet, DCSSRule parentRule)
    {
        this.styleSheet = styleSheet;
        this.parentRule = parentRule;
        setType(type);
    }

    /**
     * Resets every kind field first, so only the fields of the new type can be non-null.
     */
    private void setType(short type)
    {
        media = null;
        cssRules = null;

        selector = null;
        style = null;

        encoding = null;

        href = null;
        importedSheet = null;

        this.type = type;

        switch (this.type)
        {
            case CSSRule.IMPORT_RULE:
                media = new DMediaList();
                break;
            case CSSRule.MEDIA_RULE:
                media = new DMediaList();
                cssRules = new DRuleList();
                break;
        }
    }

    ////////////////////////////////////////////////////////////
    //
    // org.w3c.dom.css.CSSRule implementation
    //
    ////////////////////////////////////////////////////////////

    public short getType()
    {
        return type;
    }

    public String getCssText()
    {
        // Serializes according to type. For example, an import rule with href a.css whose media
        // text is screen gives "@import "a.css" screen;". A charset rule with a null encoding, and
        // any font-face or page rule, gives null.
        switch (type)
        {
            case CSSRule.MEDIA_RULE:
                return "@media "+media.getCssText()+" {"+cssRules.getCssText()+"} ";
            case CSSRule.IMPORT_RULE:
                return "@import \""+href+"\" "+media.getCssText()+";";
            case CSSRule.STYLE_RULE:
                return selector.toString()+" {"+style.getCssText()+"} ";
            case CSSRule.CHARSET_RULE:
                if (encoding != null)
                    return "@charset \""+encoding+"\";";
                break;
        }
        return null;
    }

    public void setCssText(String val)
    {
        //TODO: impl
    }

    public CSSStyleSheet getParentStyleSheet()
    {
        return styleSheet;
    }

    public CSSRule getParentRule()
    {
        return parentRule;
    }


    ////////////////////////////////////////////////////////////
    //
    // CssStyleRule implementation
    //
    ////////////////////////////////////////////////////////////

    public String getSelectorText()
    {
        // The selector text is the selector object's toString form.
        return selector.toString();
    }

    public void setSelectorText(String val)
    {
        //TODO: impl
    }

    public CSSStyleDeclaration getStyle()
    {
        return style;
    }

    void setStyleRule(Selector selector, DStyleDeclaration style)
    {
        this.selector = selector;
        this.style = style;
    }

    ////////////////////////////////////////////////////////////
    //
    // CssMediaRule implementation
    //
    ////////////////////////////////////////////////////////////

    public MediaList getMedia()
    {
        return media;
    }

    public CSSRuleList getCssRules()
    {
        return cssRules;
    }

    public int insertRule(String cssText, int index)
    {
        // Rule insertion and deletion go to cssRules, which setType creates only for media rules.
        return cssRules.insertRule(cssText, index);
    }

    public void deleteRule(int index)
    {
        cssRules.deleteRule(index);
    }

    ////////////////////////////////////////////////////////////
    //
    // CssImportRule implementation
    //
    ////////////////////////////////////////////////////////////

    public String getHref()
    {
        return href;
    }

    public CSSStyleSheet getStyleSheet()
    {
        return importedSheet;
    }

    ////////////////////////////////////////////////////////////
    //
    // CssCharsetRule implementation
    //
    ////////////////////////////////////////////////////////////

    public String getEncoding()
    {
        return encoding;
    }

    public void setEncoding(String val)
    {
        // Sets the encoding that getCssText emits for a charset rule.
        encoding=val;
    }

    ////////////////////////////////////////////////////////////
    //
    // Object implementation
    //
    ////////////////////////////////////////////////////////////

    public String toString()
    {
        return "CssStyleRule";
    }

    final void invalidate()
    {
        // Walks up parentRule links until a rule that has a style sheet is found, and marks that
        // sheet changed. For example, a style rule nested in a media rule, with no sheet of its
        // own, reaches the media rule's sheet. If neither link is set, nothing happens.
        if (styleSheet != null)
            styleSheet.changed();
        else if (parentRule!=null)
            parentRule.invalidate();
    }


}
