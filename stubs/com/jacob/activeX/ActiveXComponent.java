// Stand-in for JACOB's com.jacob.activeX.ActiveXComponent (no COM here): creates the stand-in
// object of a ProgID; only "TellafenP11X.CertMgr" is installed.
package com.jacob.activeX;

import com.jacob.com.ComFailException;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import tellafenp11x.CertMgr;

public class ActiveXComponent extends Dispatch {
    public ActiveXComponent(String programId) {
        super(create(programId));
    }

    private static Object create(String programId) {
        if (!"TellafenP11X.CertMgr".equals(programId)) {
            throw new ComFailException("Can't get object clsid from progid " + programId);
        }
        return new CertMgr();
    }

    public Dispatch getObject() {
        return new Dispatch(object);
    }

    public Variant getProperty(String propertyName) {
        return Dispatch.call(this, propertyName);
    }
}
