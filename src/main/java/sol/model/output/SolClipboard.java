package sol.model.output;

/**
 * Empty here; TextExporter uses the class of the same name in sol.model.clipboard.
 */
class SolClipboard {}
