/*
 * Stand-in for the school's server: the chart page of an evaluation report (chart//chartEvaluaTion.do).
 */
package com.obrira.koala.standin;

import com.obrira.koala.entity.EvaluationBlockInfo;
import com.obrira.koala.rest.RestFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The page's createChart() draws, for each block of the report (reportId), the student's score and
 * the average score as bars against the block's total; a report of no blocks gets a page titled 404.
 */
class EvaluationChart implements HttpHandler {

	private final Store store;

	EvaluationChart(Store store) {
		this.store = store;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		long reportId = Long.parseLong(Dispatcher.form(exchange.getRequestURI().getRawQuery()).get("reportId").get(0));
		List<EvaluationBlockInfo> blocks = store.evaluationBlocks.stream().filter(b -> b.getReportId() == reportId).toList();
		String html = blocks.isEmpty() ? "<html><head><title>404</title></head><body>No report " + reportId + "</body></html>" : """
				<html><head><meta charset="UTF-8"><title>题块得分</title></head>
				<body style="margin:0;font-family:sans-serif"><div id="chart"></div>
				<script>
				var names = %s, totals = %s, mine = %s, avgs = %s;
				function createChart() {
					var width = Math.max(300, window.innerWidth - 20), left = 110, barWidth = width - left - 120;
					var svg = '<svg xmlns="http://www.w3.org/2000/svg" width="' + width + '" height="' + (60 + names.length * 50) + '">'
						+ '<text x="10" y="20" font-size="15" font-weight="bold">题块得分</text>'
						+ '<rect x="120" y="8" width="12" height="12" fill="#4a90d9"/><text x="136" y="19" font-size="12">我的得分</text>'
						+ '<rect x="210" y="8" width="12" height="12" fill="#f5a623"/><text x="226" y="19" font-size="12">平均分</text>';
					for (var i = 0; i < names.length; i++) {
						var y = 35 + i * 50, m = totals[i] == 0 ? 0 : Math.round(mine[i] / totals[i] * barWidth),
							a = totals[i] == 0 ? 0 : Math.round(avgs[i] / totals[i] * barWidth);
						svg += '<text x="10" y="' + (y + 20) + '" font-size="13">' + names[i] + '</text>'
							+ '<rect x="' + left + '" y="' + y + '" width="' + barWidth + '" height="38" fill="#eee"/>'
							+ '<rect x="' + left + '" y="' + y + '" width="' + m + '" height="18" fill="#4a90d9"/>'
							+ '<rect x="' + left + '" y="' + (y + 20) + '" width="' + a + '" height="18" fill="#f5a623"/>'
							+ '<text x="' + (left + barWidth + 5) + '" y="' + (y + 24) + '" font-size="13">' + mine[i] + '/' + totals[i] + '</text>';
					}
					document.getElementById('chart').innerHTML = svg + '</svg>';
				}
				</script></body></html>
				""".formatted(RestFactory.GSON.toJson(blocks.stream().map(EvaluationBlockInfo::getBlockName).toList()),
				RestFactory.GSON.toJson(blocks.stream().map(EvaluationBlockInfo::getBlockTotalScore).toList()),
				RestFactory.GSON.toJson(blocks.stream().map(EvaluationBlockInfo::getBlockMyScore).toList()),
				RestFactory.GSON.toJson(blocks.stream().map(EvaluationBlockInfo::getAvgBlockScore).toList()));
		Dispatcher.send(exchange, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}
}
