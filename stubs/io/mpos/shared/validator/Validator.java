// Stand-in for the payment SDK's Validator: one check that adds its errors to the context.
package io.mpos.shared.validator;

public interface Validator {
    boolean validate(ValidatorContext context);
}
