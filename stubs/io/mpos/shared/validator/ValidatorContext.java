// Stand-in for the payment SDK's ValidatorContext: collects the errors of the validators run on it.
package io.mpos.shared.validator;

import java.util.ArrayList;
import java.util.List;

public class ValidatorContext {
    private final List<ValidationError> errors = new ArrayList<ValidationError>();

    public void addError(ValidationError error) {
        errors.add(error);
    }

    public List<ValidationError> getErrors() {
        return errors;
    }
}
