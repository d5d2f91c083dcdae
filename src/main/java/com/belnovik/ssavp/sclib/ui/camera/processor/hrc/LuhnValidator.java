package com.belnovik.ssavp.sclib.ui.camera.processor.hrc;

/**
 * Luhn mod N over a custom alphabet: a character's value is its index in the alphabet, and N is
 * the alphabet size.
 */
public class LuhnValidator implements IHRCValidator
{
    /**
     * Utility to get a continuous range of characters as a String.
     *
     * @param start First character in sequence (inclusive)
     * @param end Last character in sequence (inclusive)
     * @return A String consisting of the specified character range
     */
    private static String range(char start, char end)
    {
        // 40 is only the starting capacity; longer ranges still fit.
        StringBuffer buffer = new StringBuffer(40);
        for (char ch = start; ch <= end; ++ch)
        {
            buffer.append(ch);
        }
        return buffer.toString();
    }

    /**
     * Create a validator over the hexadecimal character set with the checksum character at the end.
     *
     * @return a new LuhnValidator for hexadecimal input
     */
    public static LuhnValidator hex()
    {
        return hex(-1);
    }

    /**
     * Create a validator over the digits and lowercase letters with the checksum character at the end.
     *
     * @return a new LuhnValidator for alphanumeric input
     */
    public static LuhnValidator alpha()
    {
        return alpha(-1);
    }

    /**
     * Create a validator over the Crockford-style base32 character set with the checksum character at the end.
     *
     * @return a new LuhnValidator for base32 input
     */
    public static LuhnValidator clockford()
    {
        return clockford(-1);
    }

    /**
     * Create a validator over the hexadecimal character set.
     *
     * @param checksumIndex position of the checksum character, or a negative value for the last position
     * @return a new LuhnValidator for hexadecimal input
     */
    public static LuhnValidator hex(int checksumIndex)
    {

        // 16 characters: 0-9 then a-f, so 'a' has value 10.
        return new LuhnValidator(range('0', '9') + range('a', 'f'), checksumIndex);
    }

    /**
     * Create a validator over the digits and lowercase letters.
     *
     * @param checksumIndex position of the checksum character, or a negative value for the last position
     * @return a new LuhnValidator for alphanumeric input
     */
    public static LuhnValidator alpha(int checksumIndex)
    {
        // 36 characters: 0-9 then a-z.
        return new LuhnValidator(range('0', '9') + range('a', 'z'), checksumIndex);
    }

    public static LuhnValidator clockford(int checksumIndex)
    {
        // 32 characters, without i, l, o and u.
        return new LuhnValidator("0123456789abcdefghjkmnpqrstvwxyz", checksumIndex);
    }

    private final char[] codes;
    private final int n;
    private final int checksumIndex;

    /**
     * The alphabet must be lowercase, because inputs are lowercased before lookup. It must also be
     * non-empty, since its size is a divisor. If a character repeats, its first index counts.
     */
    public LuhnValidator(String validCharacters, int checksumIndex)
    {
        codes = validCharacters.toCharArray();
        n = codes.length;
        this.checksumIndex = checksumIndex;
    }

    /**
     * Given an input String and factor, compute the remainder portion of the Luhn checksum.
     *
     * @param num input as String
     * @param factor should be 1 or 2 (first remainder uses 1, second uses 2, first uses 1, etc.)
     * @return remainder that can be used to validate or generate a corresponding Luhn Checksum character
     */
    private int calculateRemainder(String num, int factor)
    {
        char[] input = num.toCharArray();
        int sum = 0;
        for (int ix = input.length - 1; ix >= 0; --ix)
        {
            // Walks from the rightmost character, which gets the given factor; the factor then
            // alternates 1, 2, 1, ... For example, with n = 16, 'd' (13) times 2 gives 26, which
            // adds 1 + 10 = 11.
            int product = codePointForChar(input[ix]) * factor;
            // The product is below 2n, so this adds the two base-n digits of the product.
            sum += product / n + product % n;
            factor = factor == 2 ? 1 : 2;
        }
        return sum % n;
    }

    private int codePointForChar(char ch)
    {
        // A character outside the alphabet throws; verify catches that and reports invalid.
        for (int ix = 0; ix < codes.length; ++ix)
        {
            if (codes[ix] == ch)
            {
                return ix;
            }
        }
        throw new IllegalArgumentException("Invalid character '" + ch + "'");
    }

    /**
     * Validate a given input (must match the parameters given at construction time) containing a Luhn checksum character
     *
     * @param input Input to validate corresponding to already generated Luhn checksum
     * @return true if the checksum character is the expected checksum for the rest, assuming the rest of the input is valid
     */
    @Override
    public boolean verify(String input)
    {
        try
        {
            // A negative index, or one at or past the last position, means the checksum is already
            // last. An empty input sums to 0 and passes. A null input throws NullPointerException,
            // which is not caught.
            if (checksumIndex < 0 || checksumIndex >= input.length() - 1)
            {
                if (0 == calculateRemainder(input.toLowerCase(), 1))
                {
                    return true;
                }
            }
            else
            {
                // move the checksum character to the end before validating
                StringBuilder builder = new StringBuilder();
                // Example: "ab3cd" with index 2 becomes "abcd3".
                builder.append(input.substring(0, checksumIndex));
                builder.append(input.substring(checksumIndex + 1));
                builder.append(input.charAt(checksumIndex));

                // Lowercasing lets uppercase input, such as calculateLuhn output, match the
                // alphabet.
                if (0 == calculateRemainder(builder.toString().toLowerCase(), 1))
                {
                    return true;
                }
            }
        }
        catch (IllegalArgumentException e)
        {
        }
        return false;
    }

    @Override
    public String validateHrc(String hrc)
    {
        // A valid code is returned in its original case.
        return verify(hrc) ? hrc : null;
    }

    /**
     * Produce a new String that is the input with a Luhn Checksum character appended
     *
     * @param input Original String without a checksum character
     * @return a new String consisting of the original input with a Luhn Checksum character appended
     */
    public String calculateLuhn(String input)
    {
        // append a placeholder for the checksum character
        int check = calculateRemainder(input.toLowerCase() + "0", 1);
        // The "0" placeholder has value 0 (index 0 in every factory alphabet) and gives the other
        // characters the factors they will have once a check character is appended. Example in
        // hex: for "1" the remainder is 2, so codes[14] gives "1E".
        return input + Character.toUpperCase(check % n != 0 ? codes[n - check % n] : '0');
    }
}
