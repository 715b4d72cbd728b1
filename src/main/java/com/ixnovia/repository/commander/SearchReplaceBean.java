/*
 * Holds the search and replace settings and persists them in the user preferences node for this
 * package. The constructor loads each value with a default. Every setter assigns the field and
 * immediately writes it under a key matching the field name, so a new instance starts with the
 * last values used. Getters return only the cached fields and never reread the preferences.
 */
package com.ixnovia.repository.commander;

import com.ixnovia.repository.impl.list.SearchDocsProviderFactory;

import java.util.prefs.Preferences;

/**
 * Keep a copy with search/replace parameters.
 */
public class SearchReplaceBean {
/**
 * The string patterns are null when nothing was stored yet.
 */
private String filePattern;
private String contentPattern;
private String contentEncoding;
private String searchLinkPattern;
/**
 * Kept as text rather than a number; the default is "1".
 */
private String diveInLevels;
private boolean searchRecursively;
private boolean regularExpression;
private boolean linkPatternRegularExpression;
private boolean contentRegularExpression;
private SearchDocsProviderFactory.SearchMode searchMode;
private boolean dive;
private boolean searchInContent;

public SearchReplaceBean() {
  // This node is shared by every class in the package, so keys here must stay distinct from
  // theirs.
  Preferences prefs = Preferences.userNodeForPackage(SearchReplaceBean.class);
  filePattern = prefs.get("filePattern", null);
  contentPattern = prefs.get("contentPattern", null);
  contentEncoding = prefs.get("contentEncoding", null);
  searchLinkPattern = prefs.get("searchLinkPattern", null);
  diveInLevels = prefs.get("diveInLevels", "1");
  // A stored empty string is treated the same as an absent key.
  if ("".equals(diveInLevels)) {
    diveInLevels = "1";
  }
  // Boolean options default to false when absent.
  searchRecursively = prefs.getBoolean("searchRecursively", false);
  regularExpression = prefs.getBoolean("regularExpression", false);
  contentRegularExpression = prefs.getBoolean("contentRegularExpression", false);
  linkPatternRegularExpression = prefs.getBoolean("linkPatternRegularExpression", false);
  // A name stored by setSearchMode is mapped back to its constant. valueOf throws
  // IllegalArgumentException if the stored text matches no constant, and the default is
  // SEARCH_IN_DOCUMENTS_ONLY.
  searchMode = SearchDocsProviderFactory.SearchMode.valueOf(
      prefs.get("searchMode", SearchDocsProviderFactory.SearchMode.SEARCH_IN_DOCUMENTS_ONLY.name()));
  searchInContent = prefs.getBoolean("searchInContent", false);
  dive = prefs.getBoolean("dive", false);
}

public String getFilePattern() {
  return filePattern;
}

/**
 * Preferences.put throws NullPointerException for a null value, and the field has already been
 * assigned by then. The same holds for the other string setters.
 */
public void setFilePattern(String filePattern) {
  this.filePattern = filePattern;
  Preferences prefs = Preferences.userNodeForPackage(SearchReplaceBean.class);
  prefs.put("filePattern", filePattern);
}

public String getContentPattern() {
  return contentPattern;
}

public void setContentPattern(String contentPattern) {
  this.contentPattern = contentPattern;
  Preferences prefs = Preferences.userNodeForPackage(SearchReplaceBean.class);
  prefs.put("contentPattern", contentPattern);
}

public String getContentEncoding() {
  return contentEncoding;
}

public void setContentEncoding(String contentEncoding) {
  this.contentEncoding = contentEncoding;
  Preferences prefs = Preferences.userNodeForPackage(SearchReplaceBean.class);
  prefs.put("contentEncoding", contentEncoding);
}

public String getSearchLinkPattern() {
  return searchLinkPattern;
}

public void setSearchLinkPattern(String searchLink) {
  searchLinkPattern = searchLink;
  Preferences prefs = Preferences.userNodeForPackage(SearchReplaceBean.class);
  prefs.put("searchLinkPattern", searchLink);
}

public String getDiveInLevels() {
  return diveInLevels;
}

/**
 * The value is not checked here; an empty string stored now reads back as "1" in the next
 * constructor.
 */
public void setDiveInLevels(String diveInLevels) {
  this.diveInLevels = diveInLevels;
  Preferences prefs = Preferences.userNodeForPackage(SearchReplaceBean.class);
  prefs.put("diveInLevels", diveInLevels);
}

public boolean isSearchRecursively() {
  return searchRecursively;
}

public void setSearchRecursively(boolean searchRecursively) {
  this.searchRecursively = searchRecursively;
  Preferences prefs = Preferences.userNodeForPackage(SearchReplaceBean.class);
  prefs.putBoolean("searchRecursively", searchRecursively);
}

public boolean isRegularExpression() {
  return regularExpression;
}

public void setRegularExpression(boolean isRegular) {
  this.regularExpression = isRegular;
  Preferences prefs = Preferences.userNodeForPackage(SearchReplaceBean.class);
  // Writes the field, which equals the argument just assigned.
  prefs.putBoolean("regularExpression", regularExpression);
}

public boolean isContentRegularExpression() {
  return contentRegularExpression;
}

public void setContentRegularExpression(boolean isRegular) {
  this.contentRegularExpression = isRegular;
  Preferences prefs = Preferences.userNodeForPackage(SearchReplaceBean.class);
  prefs.putBoolean("contentRegularExpression", isRegular);
}

public boolean isLinkPatternRegularExpression() {
  return linkPatternRegularExpression;
}

public void setLinkPatternRegularExpression(boolean isRegular) {
  this.linkPatternRegularExpression = isRegular;
  Preferences prefs = Preferences.userNodeForPackage(SearchReplaceBean.class);
  prefs.putBoolean("linkPatternRegularExpression", isRegular);
}

public void setSearchMode(SearchDocsProviderFactory.SearchMode mode) {
  searchMode = mode;
  Preferences prefs = Preferences.userNodeForPackage(SearchReplaceBean.class);
  // Stores the constant's name so the constructor can rebuild it with valueOf.
  prefs.put("searchMode", mode.name());
}

public SearchDocsProviderFactory.SearchMode getSearchMode() {
  return searchMode;
}

public void setDive(boolean dive) {
  this.dive = dive;
  Preferences prefs = Preferences.userNodeForPackage(SearchReplaceBean.class);
  // Preferences may write the value to its backing store later rather than at once.
  prefs.putBoolean("dive", dive);
}

public boolean getDive() {
  return dive;
}

public void setSearchInContent(boolean search) {
  this.searchInContent = search;
  Preferences prefs = Preferences.userNodeForPackage(SearchReplaceBean.class);
  prefs.putBoolean("searchInContent", search);
}

public boolean getSearchInContent() {
  return searchInContent;
}
}
