/*
 * Encrypts and decrypts buffers of values 0 to 255 through three 256-entry permutation tables and
 * a step table, all generated from a key by a repeated multiply-and-add sequence. initCrypt fills
 * static tables shared by every call, and each encrypt or decrypt rebuilds them, so the tables
 * hold whatever the last initCrypt call built.
 */
package com.hp.cmomc;

/**
 * CMCrypt is a not too secure encoder.
 */

public class CMCrypt {

  static final int R_SIZE = 256;
  static final int X_SIZE = 4099;
  static final int EMPTY = 0xFFF;
  static final int MASK = R_SIZE - 1;
  static final int CRYPT_SEED = 19991231;
  static final int ENCRYPT = 0;
  static final int DECRYPT = 1;

  static int R1[] = new int[R_SIZE];
  static int R2[] = new int[R_SIZE];
  static int R3[] = new int[R_SIZE];

  static char X[] = new char[X_SIZE];

  static void initCrypt(int in_key, int in_mode) {

    int key = CRYPT_SEED + in_key;

    // EMPTY lies outside 0 to 255, so it cannot be mistaken for a placed entry.
    for (int i = 0; i < R_SIZE; i++) R1[i]= R2[i] = R3[i] = EMPTY;
    for (int i = 0; i < R_SIZE; i++) {
      key = key * 5 + i;
      int j = (key % 65521) & 0xFF;
      // On a collision i is decremented and retried with the next key value, so every value 0 to
      // 255 lands in exactly one slot and the table is a permutation; the & 0xFF keeps j in range
      // even when key overflows and the remainder goes negative.
      if (R1[j] == EMPTY) R1[j] = i; else i--;
    }
    for (int i = 0; i < R_SIZE; i++) {
      key = key * 5 + i;
      int j = (key % 65521) & 0xFF;
      if (R2[j] == EMPTY) R2[j] = i; else i--;
    }
    for (int i = 0; i < R_SIZE; i++) {
      key = key * 5 + i;
      int j = (key % 65521) & 0xFF;
      if (R3[j] == EMPTY) R3[j] = i; else i--;
    }
    for (int i = 0; i < X_SIZE; i++) {
      key = key * 5 + i;
      // Entries range 0 to 3; a 3 advances none of A, B or C.
      X[i] =(char) ((key % 65521) & 0x3);
    }
    if (in_mode == DECRYPT) {
      invertCrypt(R1);
      invertCrypt(R2);
      invertCrypt(R3);
    }
  }


  /**
   * The copy is needed because the array is overwritten in place; if in_R[2] is 7, afterwards
   * in_R[7] is 2.
   */
  static void invertCrypt(int in_R[]) {

    int t[] = new int[in_R.length];
    System.arraycopy(in_R, 0, t, 0, in_R.length);
    for (int i = 0; i < R_SIZE; i++) {
      in_R[t[i]] = i;
    }
  }


  //
  // pubilc APIs
  //

  /**
   * Encrypt buffer in place
   * @param in_buffer
   * @param in_bufferLength
   * @param in_key
   */

  public static void encrypt(int in_buffer[], int in_bufferLength, int in_key) {

    int A = 0;
    int B = 0;
    int C = 0;
    int Y = 0;
    // Only in_key >> 2 reaches initCrypt, so keys 4 and 7 build the same tables.
    initCrypt(in_key >> 2, ENCRYPT);
    for (int i = 0; i < in_bufferLength; i++) {
      // Input is masked to 0 to 255, so higher bits of a value are dropped.
      int b = ((in_buffer[i] + A) & MASK);
      b = R1[b];
      b = ((b + B) & MASK);
      b = R2[b];
      b = ((b + C) & MASK);
      b = R3[b];
      in_buffer[i] = b;
      switch(X[Y]) {
        case 0:
          A = (++A) & MASK;
          break;
        case 1:
          B = (++B) & MASK;
          break;
        case 2:
          C = (++C) & MASK;
          break;
      }
      // Carries: A wrapping to 0 advances B, and B at 0 advances C.
      if (A == 0) B = (++B) & MASK;
      if (B == 0) C = (++C) & MASK;
      ++Y;
      if (Y == X_SIZE) Y = 0;
    }
  }



  /**
   * Decrypt
   * @param in_buffer
   * @param in_bufferLength
   * @param in_key
   */

  public static void decrypt(int in_buffer[], int in_bufferLength, int in_key) {

    int A = 0;
    int B = 0;
    int C = 0;
    int Y = 0;
    initCrypt(in_key >> 2, DECRYPT);
    for (int i = 0; i < in_bufferLength; i++) {
      // Undoes encryption in reverse order; the counters advance exactly as in encrypt, so each
      // position sees the same offsets. Input values must be 0 to 255 since they index R3
      // directly.
      int b = R3[in_buffer[i]];
      b -= C;
      b &= MASK;
      b = R2[b];
      b -= B;
      b &= MASK;
      b = R1[b];
      b -= A;
      b &= MASK;
      in_buffer[i] = b;
      switch(X[Y]) {
        case 0:
          A = (++A) & MASK;
          break;
        case 1:
          B = (++B) & MASK;
          break;
        case 2:
          C = (++C) & MASK;
          break;
      }
      if (A == 0) B = (++B) & MASK;
      if (B == 0) C = (++C) & MASK;
      ++Y;
      if (Y == X_SIZE) Y = 0;
    }
  }


  /**
   * Encrypts a string and returns crypt string 2 chars for each char
   * @param in_String
   * @param in_key
   */

  public static String encrypt_encode(String in_String, int in_key) {

    char hex[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                  'a', 'b', 'c', 'd', 'e', 'f',};

    int keyBuffer[];
    int bufferLength;
    StringBuffer sb;

    bufferLength = in_String.length();
    keyBuffer = new int[bufferLength];
    for (int i = 0; i < bufferLength; i++) {
      keyBuffer[i] = in_String.charAt(i);
    }
    sb = new StringBuffer(bufferLength * 2);   // encode * 2 chars
    encrypt(keyBuffer, bufferLength, in_key);
    for (int i = 0; i < bufferLength; i++) {
      // Each encrypted value becomes two lowercase hex digits, high first; 171 gives "ab".
      sb.append(hex[keyBuffer[i] / 0x10]);
      sb.append(hex[keyBuffer[i] % 0x10]);
    }
    return sb.toString();
  }


}
