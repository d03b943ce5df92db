# Seeds Debian's Redmine for the tests: REST API on, an admin API key, project demo and its issues, and
# project paging with more issues than one page of the REST API holds.
Setting.rest_api_enabled = '1'
admin = User.find_by_login('admin')
token = Token.find_or_create_by!(user: admin, action: 'api')
token.update_column(:value, ENV['REDMINE_API_KEY'])
project = Project.find_by_identifier('demo') ||
  Project.create!(name: 'Demo', identifier: 'demo', is_public: false, tracker_ids: Tracker.pluck(:id))
[['Bug', 'New', 'Crash on start', '2025-06-01'],
 ['Feature', 'New', 'Dark mode', '2026-03-01'],
 ['Bug', 'Closed', 'Wrong icon', '2026-05-01'],
 ['Support', 'New', 'How to install', '2026-04-01'],
 ['Feature', 'In Progress', 'Export', '2026-08-01']].each do |tracker, status, subject, updated|
  issue = Issue.find_by_subject(subject) ||
    Issue.create!(project: project, author: admin, subject: subject, tracker: Tracker.find_by_name(tracker),
                  status: IssueStatus.find_by_name(status), priority: IssuePriority.default)
  issue.update_columns(status_id: IssueStatus.find_by_name(status).id, updated_on: Time.utc(*updated.split('-')))
end
paging = Project.find_by_identifier('paging') ||
  Project.create!(name: 'Paging', identifier: 'paging', is_public: false, tracker_ids: Tracker.pluck(:id))
(1..26).each do |n|
  Issue.find_by_subject("Page #{n}") ||
    Issue.create!(project: paging, author: admin, subject: "Page #{n}", tracker: Tracker.find_by_name('Bug'),
                  status: IssueStatus.find_by_name('New'), priority: IssuePriority.default)
end
