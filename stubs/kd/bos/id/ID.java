// Stand-in for the host platform: unique long ids.
package kd.bos.id;

public final class ID {

    private ID() {
    }

    public static long genLongId() {
        return IDService.get().genLongId();
    }
}
