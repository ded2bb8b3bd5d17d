/*
 * Mutable event record: a closure fills it, HookController.send enriches it, and writeTo plus the
 * stream constructor serialise it. The binary form is the param count; then, per param, its key, a
 * type byte and the value; then the summary, the flags, the revenue and the currency, then the
 * crash flags, in fixed order. Optional strings are each preceded by a presence boolean. The
 * exception, root location and scene are never written, so a copy read back has them null.
 */
package com.raldavio.runtime.eventdata;

import android.util.Pair;

import com.raldavio.runtime.network.ParamValue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a hook's closure makes of an event: its params and flags. LogEntry sends it. Only the
 * params, summary, flags and revenue are stored for audience properties; the exception and the
 * scene belong to the moment and are not.
 */
public class EventData {
    /**
     * LinkedHashMap keeps insertion order, and writeTo keeps that order on the wire.
     */
    public Map<String, ParamValue> paramsMap = new LinkedHashMap<String, ParamValue>();
    public String summary;
    public boolean isProperty;
    public boolean keepPropertyHistory;
    public boolean isUserActive;
    public boolean isScreenView;
    public boolean isInstall;
    public boolean isOutcome;
    /**
     * Written as a plain long with no presence flag, so 0 and an absent revenue read back the
     * same.
     */
    public long revenueMicros;
    public String revenueCurrency;
    public boolean isCrash;
    public boolean isFatalCrash;
    public Throwable exception;
    public Pair<Throwable, StackTraceElement> exceptionRootLocation;
    public UIScene uiScene;

    public EventData() {
    }

    public EventData(DataInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            ParamValue value;
            // The type bytes match writeTo: s, l, d and b. Any other byte, including writeTo's n
            // for an empty value, gives an empty ParamValue with no payload after it to read.
            switch (in.readByte()) {
                case 's':
                    value = ParamValue.stringValue(in.readUTF());
                    break;
                case 'l':
                    value = ParamValue.longValue(in.readLong());
                    break;
                case 'd':
                    value = ParamValue.doubleValue(in.readDouble());
                    break;
                case 'b':
                    value = ParamValue.booleanValue(in.readBoolean());
                    break;
                default:
                    value = new ParamValue();
            }
            paramsMap.put(key, value);
        }
        // The presence boolean comes first because writeUTF cannot write null.
        summary = in.readBoolean() ? in.readUTF() : null;
        isProperty = in.readBoolean();
        keepPropertyHistory = in.readBoolean();
        isUserActive = in.readBoolean();
        isScreenView = in.readBoolean();
        isInstall = in.readBoolean();
        isOutcome = in.readBoolean();
        // Reads must follow writeTo's order exactly. A new field has to be added at the same place
        // in both.
        revenueMicros = in.readLong();
        revenueCurrency = in.readBoolean() ? in.readUTF() : null;
        isCrash = in.readBoolean();
        isFatalCrash = in.readBoolean();
    }

    public void writeTo(DataOutputStream out) throws IOException {
        // The count is written first, so the reader knows how many entries follow.
        out.writeInt(paramsMap.size());
        for (Map.Entry<String, ParamValue> param : paramsMap.entrySet()) {
            out.writeUTF(param.getKey());
            ParamValue value = param.getValue();
            // Only the first non-null kind is written, checked in the order string, long, double,
            // boolean. A value with more than one kind set loses the rest.
            if (value.stringValue != null) {
                out.writeByte('s');
                // writeUTF throws UTFDataFormatException when a string encodes to more than 65535
                // bytes.
                out.writeUTF(value.stringValue);
            } else if (value.longValue != null) {
                out.writeByte('l');
                out.writeLong(value.longValue);
            } else if (value.doubleValue != null) {
                out.writeByte('d');
                out.writeDouble(value.doubleValue);
            } else if (value.booleanValue != null) {
                out.writeByte('b');
                out.writeBoolean(value.booleanValue);
            } else {
                out.writeByte('n');
            }
        }
        out.writeBoolean(summary != null);
        if (summary != null) out.writeUTF(summary);
        out.writeBoolean(isProperty);
        out.writeBoolean(keepPropertyHistory);
        out.writeBoolean(isUserActive);
        out.writeBoolean(isScreenView);
        out.writeBoolean(isInstall);
        out.writeBoolean(isOutcome);
        out.writeLong(revenueMicros);
        out.writeBoolean(revenueCurrency != null);
        if (revenueCurrency != null) out.writeUTF(revenueCurrency);
        out.writeBoolean(isCrash);
        out.writeBoolean(isFatalCrash);
    }
}
