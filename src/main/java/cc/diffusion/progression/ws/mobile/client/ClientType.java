/*
 * Type record that classifies clients, tagged as CLIENT_TYPE.
 */
package cc.diffusion.progression.ws.mobile.client;

import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;

/**
 * Client types.
 */
public class ClientType extends Type {

    @Override
    public RecordType getRecordType() {
        return RecordType.CLIENT_TYPE;
    }
}
