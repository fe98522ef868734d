package com.ixtazo.twpublishing.api.parser.publication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holder for one piece of content. Fields typed Object accept any value with no check, so callers
 * must test the runtime type before casting.
 */
public class Content {

    /**
     * Integer fields here are boxed and may be null. Unboxing a null one into an int throws
     * NullPointerException.
     */
    private Integer ContentId;
    private Object ArticleType;
    /**
     * Size is a String; no parsing or range check applies to it.
     */
    private String Size;
    private String Section;
    private String SubSection;
    private Integer ContentPosition;
    /**
     * PageReference is stored as a String and is not tied to any Page object by this class.
     */
    private String PageReference;
    private Object LocationDisplayName;
    private Object Format;
    private String ExternalContentReference;
    private String Title;
    private Object SupTitle;
    private String SubTitle;
    /**
     * Text, Introduction, ShortText and Information are stored as given. Nothing trims them or
     * checks that one is shorter than another.
     */
    private String Text;
    private String Introduction;
    private String ShortText;
    private String Information;
    private Object Results;
    /**
     * The four lists start empty rather than null, but each setter can replace them with null or
     * with a list shared with the caller.
     */
    private List<Author> Authors = new ArrayList<Author>();
    private List<Quote> Quotes = new ArrayList<Quote>();
    /**
     * Field and type share the name Media. Inside this class a bare Media in an expression means
     * the field, so a static member of the Media type would need the qualified name.
     */
    private Media Media;
    /**
     * Answers and Questions are untyped lists, and their elements get no conversion here.
     */
    private List<Object> Answers = new ArrayList<>();
    private List<Object> Questions = new ArrayList<>();
    private Object ExternalDataUrl;
    private Object RelatedContent;
    /**
     * Final and created once, so getAdditionalProperties always returns the same map.
     */
    private final Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * 
     * @return
     *     The ContentId
     */
    public Integer getContentId() {
        return ContentId;
    }

    /**
     * 
     * @param ContentId
     *     The ContentId
     */
    public void setContentId(Integer ContentId) {
        this.ContentId = ContentId;
    }

    /**
     * 
     * @return
     *     The ArticleType
     */
    public Object getArticleType() {
        return ArticleType;
    }

    /**
     * 
     * @param ArticleType
     *     The ArticleType
     */
    public void setArticleType(Object ArticleType) {
        this.ArticleType = ArticleType;
    }

    /**
     * 
     * @return
     *     The Size
     */
    public String getSize() {
        return Size;
    }

    /**
     * 
     * @param Size
     *     The Size
     */
    public void setSize(String Size) {
        this.Size = Size;
    }

    /**
     * 
     * @return
     *     The Section
     */
    public String getSection() {
        return Section;
    }

    /**
     * 
     * @param Section
     *     The Section
     */
    public void setSection(String Section) {
        this.Section = Section;
    }

    /**
     * 
     * @return
     *     The SubSection
     */
    public String getSubSection() {
        return SubSection;
    }

    /**
     * 
     * @param SubSection
     *     The SubSection
     */
    public void setSubSection(String SubSection) {
        this.SubSection = SubSection;
    }

    /**
     * 
     * @return
     *     The ContentPosition
     */
    public Integer getContentPosition() {
        return ContentPosition;
    }

    /**
     * 
     * @param ContentPosition
     *     The ContentPosition
     */
    public void setContentPosition(Integer ContentPosition) {
        this.ContentPosition = ContentPosition;
    }

    /**
     * 
     * @return
     *     The PageReference
     */
    public String getPageReference() {
        return PageReference;
    }

    /**
     * 
     * @param PageReference
     *     The PageReference
     */
    public void setPageReference(String PageReference) {
        this.PageReference = PageReference;
    }

    /**
     * 
     * @return
     *     The LocationDisplayName
     */
    public Object getLocationDisplayName() {
        return LocationDisplayName;
    }

    /**
     * 
     * @param LocationDisplayName
     *     The LocationDisplayName
     */
    public void setLocationDisplayName(Object LocationDisplayName) {
        this.LocationDisplayName = LocationDisplayName;
    }

    /**
     * 
     * @return
     *     The Format
     */
    public Object getFormat() {
        return Format;
    }

    /**
     * 
     * @param Format
     *     The Format
     */
    public void setFormat(Object Format) {
        this.Format = Format;
    }

    /**
     * 
     * @return
     *     The ExternalContentReference
     */
    public String getExternalContentReference() {
        return ExternalContentReference;
    }

    /**
     * 
     * @param ExternalContentReference
     *     The ExternalContentReference
     */
    public void setExternalContentReference(String ExternalContentReference) {
        this.ExternalContentReference = ExternalContentReference;
    }

    /**
     * 
     * @return
     *     The Title
     */
    public String getTitle() {
        return Title;
    }

    /**
     * 
     * @param Title
     *     The Title
     */
    public void setTitle(String Title) {
        this.Title = Title;
    }

    /**
     * 
     * @return
     *     The SupTitle
     */
    public Object getSupTitle() {
        return SupTitle;
    }

    /**
     * 
     * @param SupTitle
     *     The SupTitle
     */
    public void setSupTitle(Object SupTitle) {
        this.SupTitle = SupTitle;
    }

    /**
     * 
     * @return
     *     The SubTitle
     */
    public String getSubTitle() {
        return SubTitle;
    }

    /**
     * 
     * @param SubTitle
     *     The SubTitle
     */
    public void setSubTitle(String SubTitle) {
        this.SubTitle = SubTitle;
    }

    /**
     * 
     * @return
     *     The Text
     */
    public String getText() {
        return Text;
    }

    /**
     * 
     * @param Text
     *     The Text
     */
    public void setText(String Text) {
        this.Text = Text;
    }

    /**
     * 
     * @return
     *     The Introduction
     */
    public String getIntroduction() {
        return Introduction;
    }

    /**
     * 
     * @param Introduction
     *     The Introduction
     */
    public void setIntroduction(String Introduction) {
        this.Introduction = Introduction;
    }

    /**
     * 
     * @return
     *     The ShortText
     */
    public String getShortText() {
        return ShortText;
    }

    /**
     * 
     * @param ShortText
     *     The ShortText
     */
    public void setShortText(String ShortText) {
        this.ShortText = ShortText;
    }

    /**
     * 
     * @return
     *     The Information
     */
    public String getInformation() {
        return Information;
    }

    /**
     * 
     * @param Information
     *     The Information
     */
    public void setInformation(String Information) {
        this.Information = Information;
    }

    /**
     * 
     * @return
     *     The Results
     */
    public Object getResults() {
        return Results;
    }

    /**
     * 
     * @param Results
     *     The Results
     */
    public void setResults(Object Results) {
        this.Results = Results;
    }

    /**
     * 
     * @return
     *     The Authors
     */
    public List<Author> getAuthors() {
        // Returns the stored list, not a copy. Changes made by the caller show up in this Content.
        return Authors;
    }

    /**
     * 
     * @param Authors
     *     The Authors
     */
    public void setAuthors(List<Author> Authors) {
        // Keeps the reference passed in, so later changes the caller makes to that list are
        // visible here.
        this.Authors = Authors;
    }

    /**
     * 
     * @return
     *     The Quotes
     */
    public List<Quote> getQuotes() {
        return Quotes;
    }

    /**
     * 
     * @param Quotes
     *     The Quotes
     */
    public void setQuotes(List<Quote> Quotes) {
        this.Quotes = Quotes;
    }

    /**
     * 
     * @return
     *     The Media
     */
    public Media getMedia() {
        // Null until setMedia is called. Unlike the lists, Media has no default.
        return Media;
    }

    /**
     * 
     * @param Media
     *     The Media
     */
    public void setMedia(Media Media) {
        this.Media = Media;
    }

    /**
     * 
     * @return
     *     The Answers
     */
    public List<Object> getAnswers() {
        return Answers;
    }

    /**
     * 
     * @param Answers
     *     The Answers
     */
    public void setAnswers(List<Object> Answers) {
        this.Answers = Answers;
    }

    /**
     * 
     * @return
     *     The Questions
     */
    public List<Object> getQuestions() {
        return Questions;
    }

    /**
     * 
     * @param Questions
     *     The Questions
     */
    public void setQuestions(List<Object> Questions) {
        this.Questions = Questions;
    }

    /**
     * 
     * @return
     *     The ExternalDataUrl
     */
    public Object getExternalDataUrl() {
        return ExternalDataUrl;
    }

    /**
     * 
     * @param ExternalDataUrl
     *     The ExternalDataUrl
     */
    public void setExternalDataUrl(Object ExternalDataUrl) {
        this.ExternalDataUrl = ExternalDataUrl;
    }

    /**
     * 
     * @return
     *     The RelatedContent
     */
    public Object getRelatedContent() {
        return RelatedContent;
    }

    /**
     * 
     * @param RelatedContent
     *     The RelatedContent
     */
    public void setRelatedContent(Object RelatedContent) {
        this.RelatedContent = RelatedContent;
    }

    public Map<String, Object> getAdditionalProperties() {
        // The live map is returned, so edits made by the caller change this object.
        return this.additionalProperties;
    }

    /**
     * Adds or overwrites one entry in a HashMap. It is not synchronised, so concurrent calls need
     * outside locking.
     */
    public void setAdditionalProperties(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
