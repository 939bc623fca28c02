-- Network metric time series: one aggregated bucket per backend, metric and window start.
CREATE TABLE IF NOT EXISTS rtp_metric_bucket (
    backend_id VARCHAR(64) NOT NULL,
    metric_key VARCHAR(128) NOT NULL,
    window_start_epoch BIGINT NOT NULL,
    window_seconds INTEGER NOT NULL,
    sample_count INTEGER NOT NULL,
    mean DOUBLE PRECISION NOT NULL,
    min DOUBLE PRECISION NOT NULL,
    max DOUBLE PRECISION NOT NULL,
    p95 DOUBLE PRECISION,
    generation BIGINT NOT NULL,
    PRIMARY KEY (backend_id, metric_key, window_start_epoch)
);
