/*
 * Splits a query string into tokens one at a time, keeping the last token read in token and the
 * read cursor in currentIndex, which becomes END_OF_STRING once only whitespace remains.
 * getNextToken reads a quoted string, a parenthesised tuple, a run of operator characters or a
 * word, then skips the whitespace after it. previousIndex keeps where that token began, so rewind
 * can step back one token. getNextTokens gathers tokens up to a delimiter, and getRemaining hands
 * back the unread tail.
 */
package com.hp.cmomc;

import java.util.Enumeration;
import java.util.Vector;

class CMStringParser
{
  String token;
  String string;
  char buf[];
  int length;

  /**
   * Start of the most recent token, or UNINITIALIZED before any read, so a rewind before the first
   * read does nothing.
   */
  int previousIndex;
  /**
   * Index of the next unread non-whitespace character, or END_OF_STRING.
   */
  int currentIndex;

  /**
   * Scratch list for getNextTokens, cleared at the start of each call.
   */
  Vector tq;

  private static final int END_OF_STRING = -1;
  private static final int UNINITIALIZED = -2;
  private static final boolean logParsing = false;

  CMStringParser(String str)
  {
    string = str;
    length = str.length();
    buf = new char[length+1];

    str.getChars(0, length, buf, 0);

    previousIndex = UNINITIALIZED;

    // advance the pointer to the first non-whitespace character; a blank string is finished
    //
    currentIndex = END_OF_STRING;
    for (int i=0; i<length; i++) {
      if (!Character.isWhitespace(buf[i])) {
        currentIndex = i;
        break;
      }
    }

    token = null;
    tq = new Vector();
  }

  String getString()
  {
    return string;
  }

  boolean isFinished()
  {
    return (currentIndex == END_OF_STRING);
  }

  boolean isDelimiter(String str, String[] delimiters)
  {
    for (int i = 0; i < delimiters.length; i++)
      if (str.equals(delimiters[i]))
        return true;

    return false;
  }

  String vectorToString(Vector v)
  {
    Enumeration e = v.elements();
    if (!e.hasMoreElements())
      return null;
    String rs = (String)e.nextElement();
    while (e.hasMoreElements()) {
      rs += " " + (String)e.nextElement();
    }
    return rs;
  }

  /**
   * Joins with single spaces the tokens from the current one up to, but not including, the next
   * delimiter, and stores the result in token. For example, with current token p, rest '= 5 and'
   * and delimiters {and}, includeDelimiter true returns 'p = 5'. The current token is kept only
   * when includeDelimiter is true. The original spacing is lost.
   */
  String getNextTokens(String[] delimiters, boolean includeDelimiter)
    throws CMBadSyntaxException
  {
    tq.removeAllElements();

    // sanity check
    //
    if (token == null) {
      throw new CMBadSyntaxException("Syntax error in " + string + ", EOF encountered before any delimiters.");
    }

    // check for empty string?
    //
    if (isDelimiter(token, delimiters)) {
      // The current token is itself a delimiter, so nothing is gathered and the cursor does not
      // move.
      return "";
    }

    if (includeDelimiter)
      tq.addElement(token);

    while (!isFinished()) {
      // The cursor is saved before each read so the delimiter can be pushed back and read next by
      // the caller.
      int pi = previousIndex;
      int ci = currentIndex;
      getNextToken();
      
      if (isDelimiter(token, delimiters)) {
        token = vectorToString(tq);
        previousIndex = pi;
        currentIndex = ci;
        return token;
      } else {
        tq.addElement(token);
      }
    }

    // Reaching the end without a delimiter is a syntax error even if tokens were gathered.
    throw new CMBadSyntaxException("Syntax error in " + string + ", EOF encountered before any delimiters.");
  }

  String getNextToken()
    throws CMBadSyntaxException
  {
    // if finished then return null
    //
    if (currentIndex == END_OF_STRING) {
      // At the end, null is returned and token keeps its previous value.
      return null;
    }

    previousIndex = currentIndex;

    boolean quotesOpen = false;
    int ie = 0;

    while (true)
    {
      ie = 0;

      if (Character.isWhitespace(buf[currentIndex])) {
        currentIndex++;
        if (currentIndex == length) {
          currentIndex = END_OF_STRING;
          return null;
        }
        continue;
      } else if (buf[currentIndex] == '"') {
        // must be string constant
        int parenCount = 0;
        boolean ieq = false;

        ie = currentIndex + 1;
        while (ie < length) {
          if (buf[ie] == '"' && parenCount <= 0 &&
            !(buf[ie] == '"' && ieq))
            break;
          if (buf[ie] == '\\')
            ieq = !ieq;

          if (quotesOpen) {
            if (buf[ie] == '"' && ieq == false)
              quotesOpen = false;
          } else {
            if (buf[ie] == '"' && ieq == false)
              quotesOpen = true;
            else if (buf[ie] == '(')
              parenCount++;
            else if (buf[ie] == ')')
              parenCount--;
          }

          if (buf[ie] != '\\')
            ieq = false;
          ie++;
        }

        if (ie == length)
          if (ie == currentIndex + 1) {
            throw new CMBadSyntaxException("Syntax error: missing '\"' at the end of string" +
              " \"" + string);
          } else {
            throw new CMBadSyntaxException("Syntax error: missing '\"' at the end of substring" +
              " \"" + string.substring(0, currentIndex) +
              "\", with the remaining substring" +
              " \"" + string.substring(currentIndex+1, length-1));
          }
        else
          ie++;
          // A closing quote at the very end leaves ie as END_OF_STRING, so the token is cut to the
          // end of the input below.
          if (ie == length)
            ie = END_OF_STRING;
          break;
      } else if (buf[currentIndex] == '(') {
        // must be tuple
        //
        int parenCount = 0;
        boolean ieq = false;

        ie = currentIndex + 1;
        while (ie < length) {
          if (buf[ie] == ')' && quotesOpen == false &&
            parenCount <= 0)
            break;
          if (buf[ie] == '\\')
            ieq = !ieq;

          if (quotesOpen) {
            if (buf[ie] == '"' && ieq == false)
              quotesOpen = false;
          } else {
            if (buf[ie] == '"' && ieq == false)
              quotesOpen = true;
            else if (buf[ie] == '(')
              parenCount++;
            else if (buf[ie] == ')')
              parenCount--;
          }

          if (buf[ie] != '\\')
            ieq = false;
          ie++;
        }

        if (ie == length)
          if (ie == currentIndex + 1) {
            throw new CMBadSyntaxException("Syntax error: missing '\"' at the end of string" +
              " \"" + string);
          } else {
            throw new CMBadSyntaxException("Syntax error: missing '\"' at the end of substring" +
              " \"" + string.substring(0, currentIndex) +
              "\", with the remaining substring" +
              " \"" + string.substring(currentIndex+1, length-1));
          }
        else
          ie++;
          if (ie == length)
            ie = END_OF_STRING;
          break;
      } else if (isOp(buf[currentIndex])) {
        // could be a single op or multiple ops
        //
        ie = currentIndex;
        // Consecutive operator characters form one token, such as <= or !=, but a '-' never joins
        // one, so '=-5' reads as =, -, then 5.
        while (ie+1 < length && isOp(buf[ie+1]) && !(buf[ie+1] == '-'))
            ie++;
        ie++;
        if (ie == length)
          ie = END_OF_STRING;
        break;
      } else {
        // identifier or number string
        //
        ie = currentIndex;
        while (ie < length &&
          (!Character.isWhitespace(buf[ie]) && 
          (!isOp(buf[ie]) ||
            (ie != 0 && buf[ie-1] == '.' && buf[ie] == '*') ||
            (ie != 0 && (buf[ie-1] == 'E' || buf[ie-1] == 'e') && buf[ie] == '+')) &&
          !(buf[ie] == ',') && !(buf[ie] == '(')))
          ie++;
          
        // a lone comma is a token of its own
        if (ie == currentIndex && buf[ie] == ',')
          ie++;

        if (ie == length)
          ie = END_OF_STRING;

        break;
      }
    }

    // ie is END_OF_STRING when the token runs to the end of the input, which the else branch
    // copies whole.
    if (ie != END_OF_STRING) {
      token = String.copyValueOf(buf, currentIndex, ie - currentIndex);
      currentIndex = ie;

      // Skipping trailing whitespace now is what lets isFinished turn true when only blanks are
      // left.
      if (currentIndex != length) {
        // advance the pointer to the first non-whitespace character
        //
        do {
          if (Character.isWhitespace(buf[currentIndex]))
            currentIndex++;
          else
            break;
        } while (currentIndex != length);
  
        if (currentIndex == length)
          currentIndex = END_OF_STRING;
      } else {
        currentIndex = END_OF_STRING;
      }
    } else {
      token = String.copyValueOf(buf, currentIndex, length-currentIndex);
      currentIndex = END_OF_STRING;
    }

    return token;
  }

  String getToken()
  {
    return token;
  }

  /**
   * Returns the unread tail and ends the parse. previousIndex is set to where the tail began, so
   * rewind restores it.
   */
  String getRemaining() {
    String rem;

    if (currentIndex == END_OF_STRING)
      rem = null;
    else {
      rem = String.copyValueOf(buf, currentIndex, length - currentIndex);

      previousIndex = currentIndex;
      currentIndex = END_OF_STRING;
    }

    return rem;
  }

  /**
   * Only one step back is possible, because previousIndex holds just the start of the latest read.
   */
  void rewind()
  {
    if (previousIndex != UNINITIALIZED)
      currentIndex = previousIndex;
  }

  private void dump()
  {
    CMLog.getDefault().writemsg("cmomc.type", CMLog.TRACE, "CMStringParser: " + token + " " + currentIndex);
  }

  private static boolean isOp(char chr)
  {
    if (chr == '+' || chr == '-' || chr == '*' || chr == '/' ||
      chr == '<' || chr == '>' || chr == '!' || chr == '=')
      return true;
    else
      return false;
  }
}
