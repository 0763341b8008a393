/*
 * Fixed, read-only list of CRM section keys; any attempt to modify it throws.
 */
package ru.valtanor.crm;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class CrmSections {
    public static final List<String> sections = Collections.unmodifiableList(Arrays.asList(
            "interview", "expense", "ad-expense", "exit"));
}
