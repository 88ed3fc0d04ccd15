/*
 * A request bound to a DataRepository that adds nothing to BaseRequest.
 */
package app.net.request;

import app.model.DataRepository;

public class ReadRequest extends BaseRequest {
    public ReadRequest(DataRepository repository) {
        super(repository);
    }

}
