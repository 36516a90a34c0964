/*
 Maps voxel indices (x, y, slice) of an image to patient coordinates in mm, as DICOM defines
 them: origin + x * xStep + y * yStep + slice * sliceStep.
 */
class CoordinateMapper
{
    /**
     * The mapper keeps these arrays as given, without copying; each needs at least three entries,
     * x, y and z in that order.
     */
    private double[] origin;
    private double[] xStep;
    private double[] yStep;
    private double[] sliceStep;

    CoordinateMapper(double[] origin, double[] xStep, double[] yStep, double[] sliceStep) {
        this.origin = origin;
        this.xStep = xStep;
        this.yStep = yStep;
        this.sliceStep = sliceStep;
    }

    /**
     * Axis 0, 1 or 2 picks the coordinate. For example, origin x -10 and xStep x 1.5 give -10 + 2
     * * 1.5 = -7 at column 2.
     */
    private double map(int axis, int x, int y, int slice) {
        return origin[axis] + x*xStep[axis] + y*yStep[axis] + slice*sliceStep[axis];
    }

    public double getX(int x, int y, int slice) {
        return map(0, x, y, slice);
    }

    public double getY(int x, int y, int slice) {
        return map(1, x, y, slice);
    }

    public double getZ(int x, int y, int slice) {
        return map(2, x, y, slice);
    }
}
