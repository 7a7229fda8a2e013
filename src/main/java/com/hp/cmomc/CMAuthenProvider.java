/*
 * An authentication source with a name, named prompts whose values can be read and set, a
 * resettable status, and a per-mechanism authentication string.
 */
package com.hp.cmomc;

public interface CMAuthenProvider {
  public String getName();
  public CMNameValuePair[] getPrompts();
  public String getPromptValue(String promptName);
  public void setPromptValue(String promptName, String promptValue)
      throws CMNameNotFoundException;
  public int getStatus();
  public void resetStatus();
  public String getAuthentication(String mechanism)
      throws CMBadStatusException, CMBadTokenException;
  public void setOmVersion(String omVersion);
}
