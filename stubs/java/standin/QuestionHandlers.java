// Stand-in server (see StandInServer): questions and answers. All questions (keyword, paging by start id),
// posting one, my questions, a question with its answers, and a doctor's answer (sent by a doctor's client), pushed
// to the asker.
package standin;

import com.j1.pb.model.HYHome;
import com.j1.pb.model.HYQuestion;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class QuestionHandlers {

	/** Questions per page, as the app's Constants.PAGE_SIZE. */
	private static final int PAGE_SIZE = 10;

	/** Newest first; a keyword keeps the questions whose text or department holds it. */
	static HYQuestion.AllQuestionResponse allQuestion(Session session, HYQuestion.AllQuestionRequest request) {
		List<HYQuestion.SingleQuestion> found = new ArrayList<HYQuestion.SingleQuestion>();
		String keyword = request.getShowCondition().trim();
		for (HYQuestion.SingleQuestion question : newestFirst(null)) {
			if (question.getQuestionInfo().contains(keyword) || question.getDepartment().contains(keyword)) {
				found.add(question);
			}
		}
		HYQuestion.AllQuestionResponse.Builder response = HYQuestion.AllQuestionResponse.newBuilder().setStatus(0)
				.addAllQuestion(page(found, request.getStartId()));
		// the doctor who last answered one of the user's questions is a doctor the user knows
		for (HYQuestion.SingleQuestion question : newestFirst(session.userId)) {
			if (question.hasLatestAnswer() && session.userId > 0) {
				return response.setDoctor(question.getLatestAnswer().getDoctor()).build();
			}
		}
		return response.build();
	}

	static HYQuestion.PostQuestionResponse postQuestion(Session session, HYQuestion.PostQuestionRequest request) {
		StandInState state = StandInServer.state();
		HYQuestion.PostQuestionResponse.Builder response = HYQuestion.PostQuestionResponse.newBuilder();
		if (session.userId <= 0) {
			return response.setStatus(-1).setMsg("请先登录").build();
		}
		if (request.getQuestionInfo().trim().isEmpty() || request.getDepartment().isEmpty()) {
			return response.setStatus(-1).setMsg("请描述您的病情并选择科室").build();
		}
		String id = String.valueOf(state.nextId.incrementAndGet());
		state.questions.add(HYQuestion.SingleQuestion.newBuilder().setId(id).setQuestionInfo(request.getQuestionInfo())
				.setDepartment(request.getDepartment()).setSex(request.getSex()).setAge(String.valueOf(request.getAge()))
				.setQuestionImg(request.getQuestionImg()).setCreateDate(now()).build());
		state.askers.put(id, session.userId);
		return response.setStatus(0).build();
	}

	static HYQuestion.GetMyQuestionResponse myQuestion(Session session, HYQuestion.GetMyQuestionRequest request) {
		int userId = request.hasUserId() ? request.getUserId() : session.userId;
		return HYQuestion.GetMyQuestionResponse.newBuilder().setStatus(0)
				.addAllQuestion(page(userId > 0 ? newestFirst(userId) : new ArrayList<HYQuestion.SingleQuestion>(), request.getStartId()))
				.build();
	}

	static HYQuestion.GetQuestionDetailResponse questionDetail(Session session, HYQuestion.GetQuestionDetailRequest request) {
		HYQuestion.SingleQuestion question = find(request.getQuestionId());
		if (question == null) {
			return HYQuestion.GetQuestionDetailResponse.newBuilder().setStatus(-1).setMsg("问题不存在").build();
		}
		return HYQuestion.GetQuestionDetailResponse.newBuilder().setStatus(0).setQuestion(question)
				.addAllAnswer(answers(question.getId())).build();
	}

	/**
	 * A doctor's answer: stored with the time it came, it counts in the question and shows in its detail; the asker, if
	 * online, is pushed a question home session for it.
	 */
	static HYQuestion.PostAnswerResponse postAnswer(Session session, HYQuestion.PostAnswerRequest request) {
		HYQuestion.PostAnswerResponse.Builder response = HYQuestion.PostAnswerResponse.newBuilder();
		if (find(request.getQuestionId()) == null) {
			return response.setStatus(-1).setMsg("问题不存在").build();
		}
		if (request.getAnswer().getContent().trim().isEmpty() || request.getAnswer().getDoctor().getId() <= 0) {
			return response.setStatus(-1).setMsg("请填写回答").build();
		}
		HYQuestion.SingleAnswer answer = request.getAnswer().toBuilder().setCreateDate(now()).build();
		answers(request.getQuestionId()).add(answer);
		HomeHandlers.pushHomeSessions(StandInServer.state().askers.get(request.getQuestionId()), HYHome.HomeSession.newBuilder()
				.setMsgId(request.getQuestionId()).setAction(HYHome.HomeSessionType.Question).setTitle(answer.getDoctor().getRealname())
				.setIconUrl(answer.getDoctor().getImageUrl()).setContent(answer.getContent()).setTimeStamp(answer.getCreateDate()).build());
		return response.setStatus(0).build();
	}

	/** The questions (of one asker, or all for null), newest first, with their answer count and latest answer. */
	private static List<HYQuestion.SingleQuestion> newestFirst(Integer asker) {
		StandInState state = StandInServer.state();
		List<HYQuestion.SingleQuestion> list = new ArrayList<HYQuestion.SingleQuestion>();
		for (HYQuestion.SingleQuestion question : state.questions) {
			if (asker == null || asker.equals(state.askers.get(question.getId()))) {
				list.add(0, withAnswers(question));
			}
		}
		return list;
	}

	private static HYQuestion.SingleQuestion withAnswers(HYQuestion.SingleQuestion question) {
		List<HYQuestion.SingleAnswer> answers = answers(question.getId());
		HYQuestion.SingleQuestion.Builder builder = question.toBuilder().setAnswerCount(answers.size());
		if (!answers.isEmpty()) {
			builder.setLatestAnswer(answers.get(answers.size() - 1));
		}
		return builder.build();
	}

	private static HYQuestion.SingleQuestion find(String id) {
		for (HYQuestion.SingleQuestion question : StandInServer.state().questions) {
			if (question.getId().equals(id)) {
				return withAnswers(question);
			}
		}
		return null;
	}

	private static List<HYQuestion.SingleAnswer> answers(String questionId) {
		return StandInServer.state().answers.computeIfAbsent(questionId, k -> new CopyOnWriteArrayList<HYQuestion.SingleAnswer>());
	}

	/** The page after the question with the start id (the first page for none); empty when that question is gone. */
	private static List<HYQuestion.SingleQuestion> page(List<HYQuestion.SingleQuestion> list, String startId) {
		int from = 0;
		if (!startId.isEmpty()) {
			from = list.size();
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getId().equals(startId)) {
					from = i + 1;
				}
			}
		}
		return from >= list.size() ? Collections.<HYQuestion.SingleQuestion>emptyList()
				: list.subList(from, Math.min(from + PAGE_SIZE, list.size()));
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
