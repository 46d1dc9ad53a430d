package com.zoho.agent.utils;

/**
 * Checks on values that come from a task message.
 */
public class AgentTaskUtil
{
    private AgentTaskUtil()
    {
    }

    /**
     * Rejects a value that holds a line break or another control character.
     */
    public static void stringValidate(String value)
    {
        // isISOControl covers U+0000 to U+001F and U+007F to U+009F, so tabs and line breaks are
        // rejected. Null passes.
        if (value != null && value.chars().anyMatch(Character::isISOControl))
        {
            throw new IllegalArgumentException("Invalid value :: " + value);
        }
    }
}
