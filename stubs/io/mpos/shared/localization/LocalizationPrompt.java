// Stand-in for the payment SDK's LocalizationPrompt: a prompt known by its dictionary key.
package io.mpos.shared.localization;

public interface LocalizationPrompt {
    String getKey();
}
