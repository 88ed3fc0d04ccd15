/*
 * A request bound to a DataRepository that adds nothing to BaseRequest.
 */
package app.net.request;

import app.model.DataRepository;

public class VoidRequest extends BaseRequest {
    public VoidRequest(DataRepository repository) {
        super(repository);
    }
}
