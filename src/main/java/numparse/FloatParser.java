/*
 * Converts the decimal text between startIndex and end into a float by hand: an optional sign,
 * digits with at most one decimal point, then an optional exponent. Significant digits build up in
 * a long while their power-of-ten scale is tracked apart, and the float is then made by
 * multiplying with a lookup table of float powers of ten. Each call overwrites position, so
 * getPosition must be read right after the parse whose end it reports.
 */
package numparse;

// Parses a float from a prefix of the given string range.
// Returns Float.NaN on failure; the position after the parsed text
// is available from getPosition().
class FloatParser
{
  /**
   * Set to startIndex at the start of each parse and advanced as characters are consumed,
   * including before an early NaN return.
   */
  private int position;
  int getPosition() {
    return position;
  }
  float parseFloat(String aString, int startIndex, int end) {
    position = startIndex;
    if (startIndex >= end) {
      return Float.NaN;
    }
    // Sign handling
    boolean isNegative = false;
    char ch = aString.charAt(startIndex);
    if (ch == '+') {
      position++;
    }
    else if (ch == '-') {
      position++;
      isNegative = true;
    }
    int numberStart = position;

    // Count leading zeros / parse significant digits
    int numDigits = 0;
    int numLeadingZeros = 0;
    int numTrailingZeros = 0;
    // significant digits as an integer
    long unscaled = 0;
    String decimalPoint = ".";

    int decimalPointIndex = 0;
    boolean hasDecimalPoint = false;
    for (; position < end; position++) {
      ch = aString.charAt(position);
      if (ch == (char)decimalPoint.charAt(0)) {
        if (hasDecimalPoint) {
          break;
        }
        hasDecimalPoint = true;
        decimalPointIndex = position - numberStart;
      }
      else if (ch == '0') {
        // Zeros before any nonzero digit count as leading; later zeros wait in numTrailingZeros
        // until a nonzero digit shows they lie inside the number.
        if (numDigits == 0) {
          numLeadingZeros++;
        }
        else {
          numTrailingZeros++;
        }
      }
      else if ('1' <= ch && ch <= '9') {
        // Pending zeros are folded in once a nonzero digit follows: "1001" takes unscaled 1 to 10,
        // 100, then 1001, with numDigits 4.
        numDigits += numTrailingZeros;
        for (; numTrailingZeros > 0; numTrailingZeros--) {
          // Each multiply is checked first, so an input with more significant digits than a long
          // can hold gives NaN instead of a rounded value.
          if (unscaled > (Long.MAX_VALUE/10)) {
            return Float.NaN;
          }
          unscaled *= 10;
        }
        if (unscaled > (Long.MAX_VALUE/10)) {
          return Float.NaN;
        }
        unscaled = ((long)10)*unscaled + ((int)ch - (int)'0');
        numDigits++;
        // Catches a wrap past the long range caused by adding the last digit.
        if (unscaled < 0) {
          return Float.NaN;
        }
      }
      else {
        break;
      }
    }

    // A decimal point with no digit after it is rejected: "5." read from index 0 gives
    // decimalPointIndex 1 and stops at position 2.
    if (hasDecimalPoint && position == (decimalPointIndex+1)) {
      return Float.NaN;
    }
    // Text with no digits gives NaN, while all-zero text such as "000" counts as one digit and
    // later returns a signed zero.
    if (numDigits == 0) {
      if (numLeadingZeros == 0) {
        return Float.NaN;
      }
      else {
        numDigits = 1;
      }
    }
    int scale;
    if (hasDecimalPoint) {
      final int effectiveDecimalPoint = decimalPointIndex;
      // For "0.0012": numLeadingZeros 3, decimalPointIndex 1, unscaled 12 with numDigits 2, so
      // scale is 1 - 3 - 2 = -4, giving 12e-4; zeros ending a fraction are ignored since the point
      // fixes the scale.
      scale = effectiveDecimalPoint - numLeadingZeros - numDigits;
    }
    else {
      // zeros after the last significant digit scale the integer value
      scale = numTrailingZeros;
    }

    // parse exponent
    if (position < end) {
      ch = aString.charAt(position);
      if (ch == 'E' || ch == 'e')  {
        position++;
        // An 'e' as the last character fails the parse.
        if (position == end) {
          return Float.NaN;
        }
        boolean negativeExp = false;
        boolean hasExponent = true;
        switch (aString.charAt(position)) {
        case '-':
          negativeExp = true;
          position++;
          break;
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
          break;
        case '+':
          position++;
          break;
        default:
          // no exponent follows: leave the position at the 'E'
          position--;
          hasExponent = false;
        }
        if (hasExponent) {
          int exponent = 0;
          int posAfterExponent = position;
          for (; position < end; position++) {
            ch = aString.charAt(position);
            if ('0' <= ch && ch <= '9') {
              if (exponent > (Long.MAX_VALUE/10)) {
                return Float.NaN;
              }
              exponent = ((int)10)*exponent + ((int)ch - (int)'0');
            }
            else {
              break;
            }
          }
          // A sign with no digits after it, as in "2e+", is rejected.
          if (position == posAfterExponent) {
            return Float.NaN;
          }
          scale += (negativeExp)
            ? -exponent
            : exponent;
        }
      }
    }

    // Reject results far outside the float range
    int reducedScale = numDigits+scale;
    // For "1e40" the sum is 41 and the input is rejected; the upper bound also keeps a positive
    // scale at most 38, the last index of powersOf10.
    if (reducedScale > 39 || reducedScale < -44) {
      return Float.NaN;
    }
    if (unscaled == 0) {
      return (isNegative)
        ? -0.0f
        : 0.0f;
    }
    float result = (float)unscaled;
    if (scale > 0) {
      result *= powersOf10[scale];
    }
    else if (scale < 0) {
      // Very small scales are applied in two steps to stay inside the table: "1e-40" multiplies by
      // 1e-20 and then by negativePowersOf10[20].
      if (scale < -38) {
        result *= 1.0E-20;
        scale += 20;
      }
      result *= negativePowersOf10[-scale];
    }
    return (isNegative) ? -result : result;
  }

  private static final float[] powersOf10 = {
    1.0f, 10.0f, 100.0f, 1000.0f, 10000.0f, 100000.0f, 1000000.0f,
    10000000.0f, 100000000.0f, 1000000000.0f,
    10_000_000_000.0f, 100_000_000_000.0f, 1_000_000_000_000.0f, 10_000_000_000_000.0f,
    100_000_000_000_000.0f, 1_000_000_000_000_000.0f, 10_000_000_000_000_000.0f, 100_000_000_000_000_000.0f,
    1_000_000_000_000_000_000.0f, 10_000_000_000_000_000_000.0f,
    100_000_000_000_000_000_000.0f, 1_000_000_000_000_000_000_000.0f, 10_000_000_000_000_000_000_000.0f,
    100_000_000_000_000_000_000_000.0f, 1_000_000_000_000_000_000_000_000.0f, 10_000_000_000_000_000_000_000_000.0f,
    100_000_000_000_000_000_000_000_000.0f, 1_000_000_000_000_000_000_000_000_000.0f, 10_000_000_000_000_000_000_000_000_000.0f,
    1.0E29f, 1.0E30f, 1.0E31f, 1.0E32f, 1.0E33f, 1.0E34f, 1.0E35f, 1.0E36f,
    1.0E37f, 1.0E38f
  };

  private static final float[] negativePowersOf10 = {
    1.0f, 1.0E-1f, 1.0E-2f, 1.0E-3f, 1.0E-4f, 1.0E-5f, 1.0E-6f,
    1.0E-7f, 1.0E-8f, 1.0E-9f, 1.0E-10f, 1.0E-11f, 1.0E-12f, 1.0E-13f,
    1.0E-14f, 1.0E-15f, 1.0E-16f, 1.0E-17f, 1.0E-18f, 1.0E-19f,
    1.0E-20f, 1.0E-21f, 1.0E-22f, 1.0E-23f, 1.0E-24f, 1.0E-25f,
    1.0E-26f, 1.0E-27f, 1.0E-28f, 1.0E-29f, 1.0E-30f, 1.0E-31f,
    1.0E-32f, 1.0E-33f, 1.0E-34f, 1.0E-35f, 1.0E-36f, 1.0E-37f, 1.0E-38f
  };
}
