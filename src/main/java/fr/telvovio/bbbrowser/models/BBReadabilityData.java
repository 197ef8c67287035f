package fr.telvovio.bbbrowser.models;

/**
 * Title and HTML content of a page's article, as extracted for the reader.
 */
public class BBReadabilityData
{
    private String title;
    private String content;

    public String getTitle()
    {
        return this.title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getContent()
    {
        return this.content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }
}
